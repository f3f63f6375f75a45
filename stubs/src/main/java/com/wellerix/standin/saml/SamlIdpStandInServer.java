// Stand-in for the SAML 2 identity provider that signs users in, which is not rebuilt: a plain JDK
// HTTP server on 127.0.0.1 (OpenSAML 2). GET /metadata serves its metadata (also written to a file
// at start, for nav.saml.idp.metadata.path); GET /sso takes an AuthnRequest by HTTP-Redirect and
// answers with an HTML form that posts a signed Response (HTTP-POST) to the request's assertion
// consumer URL, for the user of the data file: its NameID and attributes. The response and its
// assertion are signed with the key of a JKS keystore (made with keytool) that the data file names.
// It asks for no password and does not check the request's signature.
// Start: SamlIdpStandInServer <port> <data file> <metadata file to write>.
package com.wellerix.standin.saml;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.wellerix.standin.JsonStandInServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoGenerator;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

public class SamlIdpStandInServer extends JsonStandInServer {

  private final BasicX509Credential credential = new BasicX509Credential();
  private final BasicParserPool parserPool = new BasicParserPool();
  private String entityId;
  private String metadata;

  public SamlIdpStandInServer(File dataFile) throws Exception {
    super(dataFile);
    DefaultBootstrap.bootstrap();
    parserPool.setNamespaceAware(true);
    KeyStore keyStore = KeyStore.getInstance("JKS");
    char[] password = data.path("keystorePassword").asText().toCharArray();
    try (InputStream in = new FileInputStream(data.path("keystore").asText())) {
      keyStore.load(in, password);
    }
    String alias = data.path("keyAlias").asText();
    credential.setEntityCertificate((X509Certificate) keyStore.getCertificate(alias));
    credential.setPrivateKey((PrivateKey) keyStore.getKey(alias,
        data.has("keyPassword") ? data.path("keyPassword").asText().toCharArray() : password));
  }

  /** Listens on the port (0: a free one), writes the metadata file and returns the port. */
  public int start(int port, File metadataFile) throws Exception {
    port = listen(port, "/");
    String base = "http://127.0.0.1:" + port;
    entityId = base + "/idp";
    EntityDescriptor descriptor = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
    descriptor.setEntityID(entityId);
    IDPSSODescriptor idp = build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
    idp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
    KeyDescriptor key = build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
    key.setUse(UsageType.SIGNING);
    key.setKeyInfo(keyInfoGenerator().generate(credential));
    idp.getKeyDescriptors().add(key);
    SingleSignOnService sso = build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
    sso.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
    sso.setLocation(base + "/sso");
    idp.getSingleSignOnServices().add(sso);
    descriptor.getRoleDescriptors().add(idp);
    metadata = XMLHelper.nodeToString(marshall(descriptor));
    FileUtils.writeStringToFile(metadataFile, metadata, StandardCharsets.UTF_8);
    return port;
  }

  @Override
  protected void serve(HttpExchange exchange, String path, Map<String, String> query)
      throws IOException {
    if (path.equals("/metadata")) {
      send(exchange, 200, "application/samlmetadata+xml",
          metadata.getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/sso") && query.containsKey("SAMLRequest")) {
      AuthnRequest request = (AuthnRequest) unmarshall(query.get("SAMLRequest"));
      String acs = request.getAssertionConsumerServiceURL();
      // An AuthnRequest without an AssertionConsumerServiceURL is refused here, and a URL that is
      // given is used as it stands. Under the SAML 2 Web Browser SSO profile, an IdP may instead
      // take the endpoint from the SP's metadata when the request names none, and it must make
      // sure that a requested URL belongs to the requester.
      if (acs == null || request.getIssuer() == null) {
        throw new IllegalArgumentException("AuthnRequest without consumer URL or issuer");
      }
      String samlResponse = Base64.encodeBytes(
          XMLHelper.nodeToString(response(request)).getBytes(StandardCharsets.UTF_8),
          Base64.DONT_BREAK_LINES);
      StringBuilder form = new StringBuilder("<html><body onload=\"document.forms[0].submit()\">")
          .append("<form method=\"post\" action=\"").append(StringEscapeUtils.escapeHtml(acs))
          .append("\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"").append(samlResponse)
          .append("\"/>");
      if (query.containsKey("RelayState")) {
        form.append("<input type=\"hidden\" name=\"RelayState\" value=\"")
            .append(StringEscapeUtils.escapeHtml(query.get("RelayState"))).append("\"/>");
      }
      form.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>")
          .append("</form></body></html>");
      send(exchange, 200, "text/html; charset=UTF-8",
          form.toString().getBytes(StandardCharsets.UTF_8));
    } else {
      send(exchange, 404, "text/plain", new byte[0]);
    }
  }

  /** The signed Response to the request: the data file's user, for the requesting SP only. */
  private Element response(AuthnRequest request) {
    DateTime now = new DateTime();
    JsonNode user = data.path("user");
    Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
    assertion.setID("_" + UUID.randomUUID());
    assertion.setIssueInstant(now);
    assertion.setIssuer(issuer());
    Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
    NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
    // This stub does not read the request's NameIDPolicy, so the NameID always has the unspecified
    // format. Under SAML 2, an IdP that cannot give a requested format answers with an
    // InvalidNameIDPolicy status instead of a Success.
    nameId.setFormat(NameID.UNSPECIFIED);
    nameId.setValue(user.path("nameId").asText());
    subject.setNameID(nameId);
    SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
    confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
    SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
    confirmationData.setInResponseTo(request.getID());
    confirmationData.setRecipient(request.getAssertionConsumerServiceURL());
    confirmationData.setNotOnOrAfter(now.plusMinutes(5));
    confirmation.setSubjectConfirmationData(confirmationData);
    subject.getSubjectConfirmations().add(confirmation);
    assertion.setSubject(subject);
    Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
    conditions.setNotBefore(now.minusMinutes(1));
    conditions.setNotOnOrAfter(now.plusMinutes(5));
    AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
    Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
    audience.setAudienceURI(request.getIssuer().getValue());
    restriction.getAudiences().add(audience);
    conditions.getAudienceRestrictions().add(restriction);
    assertion.setConditions(conditions);
    AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
    authn.setAuthnInstant(now);
    authn.setSessionIndex(assertion.getID());
    AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
    AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
    classRef.setAuthnContextClassRef(AuthnContext.UNSPECIFIED_AUTHN_CTX);
    context.setAuthnContextClassRef(classRef);
    authn.setAuthnContext(context);
    assertion.getAuthnStatements().add(authn);
    AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
    Iterator<Map.Entry<String, JsonNode>> it = user.path("attributes").fields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> field = it.next();
      Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
      attribute.setName(field.getKey());
      attribute.setNameFormat(Attribute.URI_REFERENCE);
      JsonNode values = field.getValue().isArray() ? field.getValue()
          : MAPPER.createArrayNode().add(field.getValue());
      for (JsonNode value : values) {
        XSString xsValue = (XSString) Configuration.getBuilderFactory()
            .getBuilder(XSString.TYPE_NAME)
            .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        xsValue.setValue(value.asText());
        attribute.getAttributeValues().add(xsValue);
      }
      attributes.getAttributes().add(attribute);
    }
    assertion.getAttributeStatements().add(attributes);

    Response response = build(Response.DEFAULT_ELEMENT_NAME);
    response.setID("_" + UUID.randomUUID());
    response.setIssueInstant(now);
    response.setInResponseTo(request.getID());
    response.setDestination(request.getAssertionConsumerServiceURL());
    response.setIssuer(issuer());
    Status status = build(Status.DEFAULT_ELEMENT_NAME);
    StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
    code.setValue(StatusCode.SUCCESS_URI);
    status.setStatusCode(code);
    response.setStatus(status);
    response.getAssertions().add(assertion);
    // The assertion is signed first: the response's signature covers it.
    Signature assertionSignature = signature();
    assertion.setSignature(assertionSignature);
    Signature responseSignature = signature();
    response.setSignature(responseSignature);
    Element element = marshall(response);
    try {
      Signer.signObject(assertionSignature);
      Signer.signObject(responseSignature);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return element;
  }

  private Issuer issuer() {
    Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue(entityId);
    return issuer;
  }

  private Signature signature() {
    Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
    signature.setSigningCredential(credential);
    signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
    signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    try {
      signature.setKeyInfo(keyInfoGenerator().generate(credential));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return signature;
  }

  private static KeyInfoGenerator keyInfoGenerator() {
    X509KeyInfoGeneratorFactory factory = new X509KeyInfoGeneratorFactory();
    factory.setEmitEntityCertificate(true);
    return factory.newInstance();
  }

  /** The SAML message of a HTTP-Redirect parameter: base64 of the deflated XML. */
  private XMLObject unmarshall(String encoded) {
    try {
      Element element = parserPool.parse(new InflaterInputStream(
          new ByteArrayInputStream(Base64.decode(encoded)), new Inflater(true)))
          .getDocumentElement();
      return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    } catch (Exception e) {
      throw new IllegalArgumentException("Bad SAMLRequest: " + e, e);
    }
  }

  private static Element marshall(XMLObject object) {
    try {
      return Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T build(QName name) {
    return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      System.err.println("Usage: SamlIdpStandInServer <port> <data file> <metadata file to write>");
      System.exit(2);
    }
    SamlIdpStandInServer server = new SamlIdpStandInServer(new File(args[1]));
    int port = server.start(Integer.parseInt(args[0]), new File(args[2]));
    System.out.println("SAML IdP stand-in listening on http://127.0.0.1:" + port
        + "/ (entity " + server.entityId + ", metadata written to " + args[2] + ")");
  }
}
