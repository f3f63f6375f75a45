// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// builds a JAX-RS (Apache CXF) proxy of the API from the server's base URL, with basic sign-in
// and, for https, the given trust managers. JSON goes through ApiObjectMapper; files (client
// configurations, configuration files) are read whole into an InputStreamDataSource.
package com.wellerix.api;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Arrays;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

import javax.net.ssl.TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.ext.multipart.InputStreamDataSource;
import org.apache.cxf.transport.http.HTTPConduit;

public class ClouderaManagerClientBuilder {

  private URL baseUrl;
  private String user;
  private String password;
  private TrustManager[] trustManagers;

  public ClouderaManagerClientBuilder withBaseURL(URL baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  public ClouderaManagerClientBuilder withUsernamePassword(String user, String password) {
    this.user = user;
    this.password = password;
    return this;
  }

  public ClouderaManagerClientBuilder withTrustManagers(TrustManager[] trustManagers) {
    this.trustManagers = trustManagers;
    return this;
  }

  public ApiRootResource build() {
    String base = baseUrl.toString();
    JAXRSClientFactoryBean bean = new JAXRSClientFactoryBean();
    bean.setAddress((base.endsWith("/") ? base : base + "/") + "api");
    bean.setServiceClass(ApiRootResource.class);
    bean.setProviders(Arrays.asList(new JacksonJsonProvider(new ApiObjectMapper()),
        new DataSourceReader()));
    bean.setUsername(user);
    bean.setPassword(password);
    ApiRootResource root = bean.create(ApiRootResource.class);
    if (trustManagers != null) {
      TLSClientParameters tls = new TLSClientParameters();
      tls.setTrustManagers(trustManagers);
      HTTPConduit conduit = WebClient.getConfig(root).getHttpConduit();
      conduit.setTlsClientParameters(tls);
    }
    return root;
  }

  public static void closeClient(ApiRootResource root) {
    WebClient.client(root).close();
  }

  /** Reads a file answer whole, so it stays readable after the response is closed. */
  private static class DataSourceReader implements MessageBodyReader<InputStreamDataSource> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations,
        MediaType mediaType) {
      return type == InputStreamDataSource.class;
    }

    @Override
    public InputStreamDataSource readFrom(Class<InputStreamDataSource> type, Type genericType,
        Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> headers,
        InputStream entity) throws IOException {
      return new InputStreamDataSource(new ByteArrayInputStream(IOUtils.toByteArray(entity)),
          mediaType.toString());
    }
  }
}
