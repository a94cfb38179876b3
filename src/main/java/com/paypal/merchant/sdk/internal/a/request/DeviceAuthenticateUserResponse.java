/*
 * Parses the XML reply to a device user-authentication call. Server-error and empty bodies are
 * rejected first; then the children of each ns2:DeviceAuthenticateUserResponse element are walked,
 * storing the device reference token and nonces through inherited helpers and the session token in
 * SessionTokenManager. An errorId inside an error child turns the result into a login failure that
 * clears the stored session token. Otherwise the nonces are saved and onDocumentParsed marks
 * success. Exceptions during parsing become an error with code 1000.
 */
package com.paypal.merchant.sdk.internal.a.request;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.network.SessionTokenManager;

public class DeviceAuthenticateUserResponse extends XmlResponse {

    @Override
    public void setSuccessResponse(HttpResponseData httpResponse) {
        try {
            String xmlText = new String(httpResponse.body);

            // The literal text check runs before any parsing, so such a body is recorded as error
            // 01013 and no token or nonce is read.
            if (xmlText.contains("Internal server error")) {
                this.addError(new ErrorResponseException("01013", "Server Error", xmlText));
                return;
            }

            // An empty body also gets code 01013, but with its own description; it is tested only
            // after the server-error text.
            if (xmlText.length() == 0) {
                this.addError(new ErrorResponseException("01013", "No response to parse", xmlText));
                return;
            }

            // External entities and external DTDs are turned off, so the parser neither fetches
            // nor expands anything the reply points to outside itself, where the parser supports
            // these features.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            try {
                // The text built from the body with the platform default charset is re-encoded as
                // UTF-8 before parsing.
                Document doc = builder.parse(new ByteArrayInputStream(xmlText.getBytes("UTF-8")));

                // Both start empty. An empty errorId after the walk is what counts as success, so
                // an error element without an errorId child is treated as success.
                String errorId = "";
                String message = "";

                // The match is on the prefixed tag name, so a reply using a different namespace
                // prefix yields no elements and, with errorId still empty, is treated as success.
                NodeList rootNode = doc.getElementsByTagName("ns2:DeviceAuthenticateUserResponse");
                for (int x = 0; x < rootNode.getLength(); x++) {
                    Node item = rootNode.item(x);
                    NodeList kids = item.getChildNodes();
                    for (int i = 0; i < kids.getLength(); i++) {
                        Node kid = kids.item(i);
                        String kidName = kid.getNodeName();
                        if(kidName.equals("deviceReferenceToken")) {
                            readDeviceReferenceToken(kid, kidName);
                        } else if (kidName.equals("securityDetails")) {
                            readNonces(kid);
                        } else if (kidName.equals("sessionToken")) {
                            NodeList nodeList = kid.getChildNodes();
                            // The token is the first child's value, normally its text node. An
                            // empty sessionToken element has no child, so the call throws and the
                            // exception is caught below as error 1000.
                            String sessionToken = nodeList.item(0).getNodeValue();
                            SessionTokenManager.setSessionToken(sessionToken);
                        } else if (kidName.equals("error")) {
                            NodeList nodeList = kid.getChildNodes();
                            for (int n = 0; n < nodeList.getLength(); n++) {
                                Node errorNode = nodeList.item(n);
                                String errorNodeName = errorNode.getNodeName();

                                // Child elements with no text child are skipped, so an empty
                                // errorId or message element keeps the value read earlier.
                                int size = errorNode.getChildNodes().getLength();
                                if (size > 0) {
                                    String errorNodeValue = errorNode.getChildNodes().item(0).getNodeValue();
                                    if (errorNodeName.equals("errorId")) {
                                        errorId = errorNodeValue;
                                    }
                                    if (errorNodeName.equals("message")) {
                                        message = errorNodeValue;
                                    }
                                }
                            }
                        }
                    }
                }

                if (errorId.equals("")) {
                    // The inherited deviceNonce and applicationNonce fields are handed to the
                    // inherited setters before onDocumentParsed marks success.
                    setDeviceNonce(this.deviceNonce);
                    setAppNonce(this.applicationNonce);

                    onDocumentParsed(doc);
                } else {
                    // A session token stored earlier in the same walk is cleared again here, so a
                    // reported login error leaves no token set.
                    SessionTokenManager.clearToken();
                    this.addError(new ErrorResponseException(errorId, "Login Failed", message));
                    setFailure(httpResponse);
                }
            } catch (Exception ex) {
                SdkLogger.logErrorWithCause("PPHSDK", "Exception in parseResponse of DeviceAuthenticateUserResponse.", ex);
                String errorText = "parseAuthenticationRequest caught exception " + ex.getMessage();
                // Any parse or DOM exception, such as a missing text node, ends here; setFailure
                // is not called on this path.
                this.addError(new ErrorResponseException("1000", "Exception", errorText));
            }
        } catch (ParserConfigurationException ex) {
            // Raised by newDocumentBuilder. It is only logged and no error is added.
            SdkLogger.logErrorWithCause("PPHSDK", "ParserConfigurationException in parserResponse of DeviceAuthenticateUserResponse.", ex);
        }
    }

    @Override
    public void onDocumentParsed(Document doc) {
        this.success = true;
    }

    @Override
    public void setFailure(HttpResponseData httpResponse) {
        this.success = false;
    }
}
