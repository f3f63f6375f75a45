/*
 * Runs a blocking, one-at-a-time backup over HTTP POST: it copies the configured data directory on
 * a background thread while asking Solr's replication handler to back up the nav_elements and
 * nav_relations cores into subdirectories of a second location. Before requesting the index
 * backups it records the start time of each core's most recent backup, so a later start time
 * reported by Solr proves the new backup ran. StatusChecker then polls the copy's Future and
 * Solr's backup details, writing "Working..." to the response on each round to keep the connection
 * alive, until all three parts succeed or one fails. init must run first: it loads the options
 * through JNDI and builds the Solr client that every request here uses.
 */
package com.wellerix.nav.debug;

import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.NavServerUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet that backs up the Navigator index and data directory.
 */
public class BackupServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger(BackupServlet.class);

  private NavOptions options;

  private HttpSolrServer solrServer;

  /**
   * A child of a core's backup directory whose name starts with this prefix is taken as evidence
   * that Solr has begun the snapshot.
   */
  private static final String SNAPSHOT_PREFIX = "snapshot.";

  /**
   * FileUtils.copyDirectory applies this filter at every directory level, so any entry named
   * "temp" or "instance.uuid", in any letter case and at any depth, is left out of the data copy.
   */
  private static final FileFilter filter = new FileFilter() {
    @Override
    public boolean accept(File pathname) {
      String pName = pathname.getName();
      return !"temp".equalsIgnoreCase(pName)
          && !"instance.uuid".equalsIgnoreCase(pName);
    }
  };

  /**
   * Daemon threads named nav-backup-0, nav-backup-1 and so on, so a copy still running cannot keep
   * the JVM from exiting.
   */
  private static final ThreadFactory factory = new ThreadFactoryBuilder()
      .setNameFormat("nav-backup-%d").setDaemon(true).build();

  @Override
  protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Both locations are required; a missing parameter fails checkNotNull with a
    // NullPointerException before any output is written.
    String dataDirBkpLoc = req.getParameter("dataDirBackup");
    String indexDirBkpLoc = req.getParameter("indexDirBackup");
    File dataDirBkp = checkDirNotExist(dataDirBkpLoc);
    checkDirNotExist(indexDirBkpLoc);
    String lagInterval = req.getParameter("lagInterval");
    // Seconds Solr may take to create its snapshot directories, defaulting to 30 when the
    // parameter is absent or not a number, converted to milliseconds; for example "45" gives
    // 45000.
    long initialLagInternval = NumberUtils.toLong(lagInterval, 30l) * 1000l;
    String sKeepAliveInterval = req.getParameter("keepAliveInterval");
    // Seconds to sleep between status polls, default 10 under the same parsing rule.
    long keepAliveInterval = NumberUtils.toLong(sKeepAliveInterval, 10l);
    ServletOutputStream sos = resp.getOutputStream();
    sos.print("<html>\n");
    sos.print("<body>\n");
    ExecutorService es = null;
    try {
      es = Executors.newSingleThreadExecutor(factory);
      // The data copy is submitted first so it runs in parallel with the Solr requests below.
      Future<Void> backupFuture = backupDataDirAsync(dataDirBkp, es);
      // Read before the backup commands are sent; 0 when Solr reports no earlier backup, so any
      // real start time later counts as newer.
      long lastElementBackupTime = getBackupStartTimeFromSolr("nav_elements");
      long lastRelationBackupTime = getBackupStartTimeFromSolr("nav_relations");
      File elementIndexBackupDir = backupIndex(indexDirBkpLoc, "nav_elements");
      File relationIndexBackupDir = backupIndex(indexDirBkpLoc, "nav_relations");
      // Taken after both backup requests return, so the snapshot lag window is counted from this
      // moment.
      long backupRequestedTime = System.currentTimeMillis();
      StatusChecker checker = new StatusChecker(sos, backupFuture, lastElementBackupTime, lastRelationBackupTime, backupRequestedTime, elementIndexBackupDir, relationIndexBackupDir, initialLagInternval);
      for (boolean backupDone = checker.checkBackupStatus(); !backupDone;
          backupDone = checker.checkBackupStatus()) {
        Thread.sleep(keepAliveInterval * 1000l);
      }
      es.shutdownNow();
      sos.print("Done\n");
      sos.print("</body>\n");
      sos.print("</html>\n");
    }
    catch (Exception e) {
      // The message goes into the response before rethrowing, and the finally block flushes it to
      // the client.
      sos.print("Error: " + e.getMessage());
      throw new RuntimeException(e);
    } finally {
      sos.flush();
      if (es != null) {
        es.shutdownNow();
      }
    }
  }

  /**
   * Returns the path as a File; an existing path gives IllegalArgumentException so an earlier
   * backup is never overwritten or merged into.
   */
  private File checkDirNotExist(String bkpLoc) {
    Preconditions.checkNotNull(bkpLoc);
    File backupDir = new File(bkpLoc);
    if (backupDir.exists()) {
      String errorMessage = "Backup dir " + bkpLoc + " must not exist";
      LOG.error(errorMessage);
      throw new IllegalArgumentException(errorMessage);
    }
    return backupDir;
  }

  /**
   * submit returns at once; a failure inside the copy is only seen later, when checkBackupStatus
   * calls get and receives it wrapped in an ExecutionException.
   */
  private Future<Void> backupDataDirAsync(final File backupDataDir,
      ExecutorService ses) throws IOException, InterruptedException, ExecutionException {
    return ses.submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        String dataDirString = options.getDataDir();
        Preconditions.checkState(!Strings.isNullOrEmpty(dataDirString));
        File dataDir = new File(dataDirString);
        Preconditions.checkState(dataDir.isDirectory());
        FileUtils.copyDirectory(dataDir, backupDataDir, filter);
        return null;
      }
    });
  }

  /**
   * mkdirs returns false both when creation fails and when the directory already exists, and
   * either case aborts. The backup command is only sent here; completion is confirmed later by
   * StatusChecker.
   */
  private File backupIndex(String indexDirBkpLoc, String coreName) throws RuntimeException {
    File bkpIndex = new File(indexDirBkpLoc, coreName);
    boolean dirCreated = bkpIndex.mkdirs();
    if (!dirCreated) {
      String error = "Could not create index " + coreName;
      LOG.error(error);
      throw new RuntimeException(error);
    }
    try {
      ModifiableSolrParams solrParams = new ModifiableSolrParams();
      // "qt" routes the request to the core's replication handler, for example
      // "/nav_elements/replication".
      solrParams.set("qt", "/" + coreName + "/replication");
      solrParams.set("command", "backup");
      solrParams.set("location", bkpIndex.getAbsolutePath());
      SolrRequest request = new QueryRequest(solrParams);
      solrServer.request(request);
      return bkpIndex;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Holds the baseline times and target directories for one backup request; the two flags remember
   * a snapshot directory once seen so it is not listed again.
   */
  private final class StatusChecker {
    private final long previousElementBackupTime;
    private final long previousRelationBackupTime;
    private final ServletOutputStream sos;
    private final Future<Void> dataDirBackupFuture;
    private final long backupRequestedTime;
    private final File elementIndexBackupDir;
    private final File relationIndexBackupDir;
    /**
     * Milliseconds, the lag interval from doPost.
     */
    private final long maxSolrSnapshotStartTime;

    private boolean elementSnapshotDirCreated;
    private boolean relationSnapshotDirCreated;

    StatusChecker(ServletOutputStream sos,
        Future<Void> dataDirBackupFuture,
        long previousElementBackupTime,
        long previousRelationBackupTime,
        long backupRequestedTime,
        File elementIndexBackupDir,
        File relationIndexBackupDir,
        long maxSolrSnapshotStartTime) {
      this.sos = sos;
      this.dataDirBackupFuture = dataDirBackupFuture;
      this.previousElementBackupTime = previousElementBackupTime;
      this.previousRelationBackupTime = previousRelationBackupTime;
      this.backupRequestedTime = backupRequestedTime;
      this.elementIndexBackupDir = elementIndexBackupDir;
      this.relationIndexBackupDir = relationIndexBackupDir;
      this.maxSolrSnapshotStartTime = maxSolrSnapshotStartTime;
    }

    /**
     * The && chain short-circuits: Solr is not queried until the data copy has finished, get
     * rethrows a copy failure, and relations are only checked once elements are done.
     */
    public boolean checkBackupStatus() throws Exception {
      sos.print("Working...\n");
      sos.flush();
      return dataDirBackupFuture.isDone()
              && dataDirBackupFuture.get() == null
              && backupDone("nav_elements", previousElementBackupTime)
              && backupDone("nav_relations", previousRelationBackupTime);
    }

    /**
     * A start time equal to or older than the baseline means Solr still reports the previous
     * backup, so the result is false; a newer one with a status other than "success" throws,
     * carrying Solr's snapShootException text when present.
     */
    private boolean backupDone(String coreName, long previousBackupTime) {
      try {
        checkBackupStarted();
        NamedList<Object> backupDetails = getSolrBackupDetailsResponse(coreName);
        long currentIndexBackupTime = getBackupStartTimeFromSolr(backupDetails);
        if (currentIndexBackupTime <= previousBackupTime) {
          return false;
        } else {
          String status = (String) backupDetails.get("status");
          if (!"success".equals(status)) {
            String exception = (String) backupDetails.get("snapShootException");
            throw new RuntimeException(exception != null ? exception : "Unknown error");
          }
          return true;
        }
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Throws only once the lag window has passed and a directory still lacks a snapshot; for
     * example with a 30000 ms lag, a check 31000 ms after the request with the relations directory
     * still empty fails.
     */
    private void checkBackupStarted() {
      if (!elementSnapshotDirCreated) {
        elementSnapshotDirCreated = checkSnapshotDirCreation(elementIndexBackupDir);
      }
      if (!relationSnapshotDirCreated) {
        relationSnapshotDirCreated = checkSnapshotDirCreation(relationIndexBackupDir);
      }
      if (elementSnapshotDirCreated && relationSnapshotDirCreated) {
        return;
      } else if (System.currentTimeMillis() - backupRequestedTime > maxSolrSnapshotStartTime) {
        throw new RuntimeException("Solr has not created snapshot dir even after "
            + (maxSolrSnapshotStartTime / 1000l) + "s. Look at logs for more details");
      }
    }

    private boolean checkSnapshotDirCreation(File indexDir) {
      // Lists only the names in the core's backup directory that begin with the snapshot prefix.
      String[] snapshotDir = indexDir.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.startsWith(SNAPSHOT_PREFIX);
        }
      });
      return snapshotDir.length != 0;
    }
  }

  /**
   * Sends the replication "details" command and walks the response down to details, then backup;
   * that backup list is null when Solr reports no backup.
   */
  private NamedList<Object> getSolrBackupDetailsResponse(String coreName) throws Exception {
    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    solrParams.set("qt", "/" + coreName + "/replication");
    solrParams.set("command", "details");
    SolrRequest request = new QueryRequest(solrParams);
    NamedList<Object> response = solrServer.request(request);
    NamedList<Object> backupDetails =
        (NamedList<Object>) ((NamedList<Object>) response.get("details")).get("backup");
    return backupDetails;
  }

  /**
   * A new SimpleDateFormat per call, since instances are not thread-safe; Locale.ENGLISH keeps the
   * day and month names parsing regardless of the JVM's default locale.
   */
  private long getBackupStartTimeFromSolr(NamedList<Object> backupDetails) throws Exception {
    if (backupDetails == null) {
      return 0l;
    }
    String date = (String) backupDetails.get("startTime");
    DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
    return df.parse(date).getTime();
  }

  private long getBackupStartTimeFromSolr(String coreName) throws Exception {
    return getBackupStartTimeFromSolr(getSolrBackupDetailsResponse(coreName));
  }

  /**
   * A NamingException is rethrown unchecked, so the servlet fails to initialize rather than
   * running without options or a Solr client.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      InitialContext env = new InitialContext();
      options = (NavOptions) env.lookup ( "java:comp/env/nav/NavOptions" );
      solrServer = getSolrServer();
    }
    catch (NamingException ne) {
      throw Throwables.propagate(ne);
    }
  }

  private HttpSolrServer getSolrServer() {
    return new HttpSolrServer(getSolrUrl(), getSolrHttpClient());
  }

  private String getSolrUrl() {
    return NavServerUtil.getSolrUrl(options);
  }

  /**
   * Pool size per route and both timeouts come from the options; any failure while building the
   * client is rethrown unchecked.
   */
  private HttpClient getSolrHttpClient() {
    try {
      PoolingClientConnectionManager connMgr = new PoolingClientConnectionManager();
      connMgr.setDefaultMaxPerRoute(options.getSolrMaxConnections());

      if (options.isSslEnabled()) {
        // The certificate is checked against the JVM's trust store (set from the client trust
        // store setting, if any) and the URL's host name, as for the server's other Solr clients.
        SSLSocketFactory ssf = SSLSocketFactory.getSystemSocketFactory();
        // Port 443 is the default used for https URLs that give no port.
        connMgr.getSchemeRegistry().register(new Scheme("https", 443, ssf));
      }

      final DefaultHttpClient client = new DefaultHttpClient(connMgr);
      HttpParams params = client.getParams();
      params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, options.getSolrConnectTimeout());
      params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, options.getSolrReadTimeout());
      // Looked up once here and captured, so the interceptor adds the same header value to every
      // request this client sends.
      final String secret = getSharedSecret();
      client.addRequestInterceptor(new HttpRequestInterceptor() {
        @Override
        public void process(HttpRequest request, HttpContext context) {
          request.addHeader("Navigator-Shared-Secret", secret);
        }
      });
      client.setParams(params);
      return client;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private static class AcceptAllTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }
  }

  /**
   * Fetches the value through a fresh JNDI context and returns it without any check.
   */
  private String getSharedSecret() throws NamingException {
    InitialContext env = new InitialContext();
    return  (String) env.lookup ( "java:comp/env/nav/solr/secret" );
  }

}
