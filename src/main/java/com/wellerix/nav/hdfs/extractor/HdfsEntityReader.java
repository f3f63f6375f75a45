package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.EntityProperties;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.utils.NavUtils;
import com.wellerix.nav.utils.ValidationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.commons.io.input.BoundedInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads HDFS {@link EntityProperties} files and merges them into the {@link FSEntity} they
 * describe.
 */
public class HdfsEntityReader extends HdfsReader<FSEntity> {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsEntityReader.class);

  private final HdfsIdGenerator hdfsIdGenerator;
  private final SequenceGenerator sequenceGenerator;
  private final Source source;
  private final ElementManager em;
  private final CdhHadoopObjectFactory hadoopObjectFactory;
  private final HadoopConfiguration config;

  private Validator validator;

  HdfsEntityReader(HdfsIdGenerator hdfsIdGenerator, SequenceGenerator sequenceGenerator,
      ElementManagerFactory emf, Source source, CdhHadoopObjectFactory hadoopObjectFactory,
      HadoopConfiguration config, String superuser, int readerThreadPoolSize) throws IOException {
    super(hadoopObjectFactory, config, superuser, readerThreadPoolSize);
    this.hadoopObjectFactory = hadoopObjectFactory;
    this.config = config;
    this.hdfsIdGenerator = hdfsIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
    this.source = source;

    // One element manager and one transaction cover every read of the crawl. waitForCompletion()
    // closes them.
    this.em = emf.createElementManager();
    // Use a single transaction for the entire crawl
    this.em.begin(false);

    validator = Validation.buildDefaultValidatorFactory().getValidator();
  }

  public HadoopConfiguration getConfig() {
    return this.config;
  }

  public CdhHadoopObjectFactory getCdhHadoopObjectFactory() {
    return this.hadoopObjectFactory;
  }

  public void submitReadRequest(FSEntity element) {
    Callable<FSEntity> readFunc = new Callable<FSEntity>() {
      @Override
      public FSEntity call() throws Exception {
        return readElement(element);
      }
    };
    super.submitReadRequest(readFunc);
  }

  @Override
  public Collection<FSEntity> waitForCompletion() {
    Collection<FSEntity> entities = super.waitForCompletion();
    // Closed only after all reads finish; reads submitted after this have no open element manager.
    NavUtils.closeQuietly(this.em);
    return entities;
  }

  /**
   * Reads the entity properties stored in the given HDFS file.
   */
  @VisibleForTesting
  EntityProperties getElementProperties(FSEntity element) throws IOException {
    FileSystem client = hadoopObjectFactory.getFileSystem(config.asStringMap());
    // Limit the number of bytes read to 256M
    return EntityProperties.getElementProperties(new BoundedInputStream(client
        .open(element.getFileSystemPath()).getInputStream(), 1024 * 1024 * 256));
  }

  /**
   * Get the "actual" element represented by this properties file and prepare a new
   * {@link FSEntity} for it.
   */
  @VisibleForTesting
  FSEntity getActualElement(FSEntity element) {
    String path = element.getFileSystemPath();
    String elemName = element.getOriginalName();
    // Names that fail this check throw IllegalArgumentException. readElement does not catch it, so
    // it escapes the read task.
    Preconditions.checkArgument(elemName.startsWith(".") && elemName.endsWith(".navigator"));
    String newElemName = "";
    // ".foo.navigator" in "/data" gives "/data/foo". A bare ".navigator" leaves the suffix empty,
    // so it maps to its directory: "/data/.navigator" gives "/data".
    if (elemName.length() - ".navigator".length() > 0) {
      // Remove the ending ".navigator" and the starting '.'
      newElemName =
          '/' + elemName
              .substring(1, elemName.length() - ".navigator".length());
    }

    // Get the actual path of the element that this file represents
    String newPath = path.substring(0, path.lastIndexOf('/')) + newElemName;
    // handle corner cases like "/.navigator"
    if (newPath.isEmpty()) {
      // "/.navigator" strips to an empty path, which maps to the root "/".
      newPath += '/';
    }
    String id = HdfsIdGenerator.generateFSEntityIdentity(source, newPath);
    // Every read builds a new entity with a freshly drawn sequence id.
    return new FSEntity(id, sequenceGenerator.getNextElementId(), source.getId());
  }

  /**
   * Read a properties file and merge it with the existing element.
   *
   * @param element to read
   * @return the merged element, or null if it could not be read or validated
   */
  private FSEntity readElement(FSEntity element) {
    try {
      EntityProperties props = getElementProperties(element);
      Map<String, String> newProps = props.getProperties();
      Set<String> newTags = props.getTags();

      FSEntity e = getActualElement(element);

      // Load existng element from the database, if it exists
      Entity existingElement = null;
      // The database is read only when there are properties or tags to merge.
      if ((newTags != null && !newTags.isEmpty())
          || (newProps != null && !newProps.isEmpty())) {
        // Only load the from the database if there is something to merge
        Optional<Entity> existingElementOpt = em.findById(e.getIdentity());
        if (existingElementOpt.isPresent()) {
          existingElement = existingElementOpt.get();
        }
      }

      Map<String, String> existingProps = null;
      Set<String> existingTags = null;
      if (existingElement != null) {
        existingProps = existingElement.getProperties();
        existingTags = existingElement.getTags();
      }

      // On key clashes the file's value wins: existing {a:1, b:2} and new {b:3} give {a:1, b:3}.
      // With no new properties, the entity's properties are left unset.
      if (newProps != null && !newProps.isEmpty()) {
        Map<String, String> allProps;
        if (existingProps != null) {
          allProps =
              Maps.newHashMapWithExpectedSize(existingProps.size() + newProps.size());
        } else {
          allProps = Maps.newHashMapWithExpectedSize(newProps.size());
        }

        if (existingProps != null) {
          // use existing properties, making sure to not trample the
          // updated properties
          allProps.putAll(existingProps);
        }

        allProps.putAll(newProps);
        e.setProperties(allProps);
      }

      // The new tags are added to the existing ones; existing tags are never removed.
      if (newTags != null && !newTags.isEmpty()) {
        Set<String> allTags;
        if (existingTags != null) {
          allTags = Sets.newHashSetWithExpectedSize(existingTags.size() + newTags.size());
        } else {
          allTags = Sets.newHashSetWithExpectedSize(newTags.size());
        }

        if (existingTags != null) {
          // use existing tags, making sure to not trample the
          // updated tags
          allTags.addAll(existingTags);
        }

        allTags.addAll(newTags);
        e.setTags(allTags);
      }

      // An empty name or description in the file is ignored, not written as blank.
      if (!Strings.isNullOrEmpty(props.getName())) {
        e.setName(props.getName());
      }

      if (!Strings.isNullOrEmpty(props.getDescription())) {
        e.setDescription(props.getDescription());
      }

      Set<ConstraintViolation<FSEntity>> violations = validator.validate(e);
      if (!violations.isEmpty()) {
        throw new ValidationException(violations);
      }

      return e;
    } catch (ValidationException ex) {
      LOG.debug("Error validating entity fields in file {}"
          + ". Fields not imported. Error: {}", element.getFileSystemPath(), ex.getMessage());
    } catch (IOException e) {
      LOG.error("Internal error: Reading of file " + element.getFileSystemPath() + " failed", e);
    }
    // Reached after a validation or read failure; the caller receives null for this file.
    return null;
  }
}
