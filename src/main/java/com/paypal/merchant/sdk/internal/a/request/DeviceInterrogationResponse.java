/*
 * Parses the XML reply to the DeviceInterrogation request. After the base class has handled the
 * reply and an optional forced-upgrade error has been added, replies that replyHasErrors flags are
 * dropped. Otherwise the children of each ns2:DeviceInterrogationResponse element fill the
 * pay-button flag and the user's auth details, and, through inherited helpers, the reference token
 * and nonces. Those values are stored through the inherited setters before onDocumentParsed marks
 * success. Any exception during parsing adds error 1000 and clears success.
 */
package com.paypal.merchant.sdk.internal.a.request;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.Checks;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

public class DeviceInterrogationResponse extends XmlResponse {
    public String userName;
    public String email;
    public String phone;
    /**
     * authMethod and authSetting are read with Integer.parseInt and stay 0 when the reply omits
     * them.
     */
    public int authMethod;
    public int authSetting;
    public boolean payButtonEnabled;

    @Override
    public void setSuccessResponse(HttpResponseData httpResponse) {
        super.setSuccessResponse(httpResponse);
        if (httpResponse.body != null) {
            // The forced-upgrade flag is cleared as soon as it is seen, so only this one reply
            // gets the 10870 error; parsing still continues afterwards.
            if (SdkCore.isForceUpgrade()) {
                SdkCore.setForceUpgrade(false);
                this.addError(new ErrorResponseException("10870", "Fake forced upgrade", "fake forced upgrade"));
            }
        }

        String xmlText = new String(httpResponse.body);
        // replyHasErrors decides on the raw text. When it returns true nothing is parsed and
        // success is not changed here.
        if (this.replyHasErrors(xmlText)) {
            return;
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            // External entities and external DTDs are turned off, as in
            // DeviceAuthenticateUserResponse, where the parser supports these features.
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
            dbf.setExpandEntityReferences(false);
            builder = dbf.newDocumentBuilder();
            // Parsing uses the raw body bytes, so the encoding in the XML declaration applies
            // rather than the default charset used to build xmlText.
            Document doc = builder.parse(new ByteArrayInputStream(httpResponse.body));

            NodeList rootNode = doc.getElementsByTagName("ns2:DeviceInterrogationResponse");

            for (int x = 0; x < rootNode.getLength(); x++) {
                Node item = rootNode.item(x);
                NodeList kids = item.getChildNodes();
                for (int i = 0; i < kids.getLength(); i++) {

                    Node kid = kids.item(i);
                    String kidName = kid.getNodeName();
                    if(kidName.equals("payButtonEnable")) {
                        parsePayButtonEnabled(kid, kidName);
                    } else if (kidName.equals("deviceReferenceToken")) {
                        readDeviceReferenceToken(kid, kidName);
                    } else if (kidName.equals("deviceAuthDetails")) {
                        this.parseDeviceAuthDetails(kid);
                    } else if (kidName.equals("securityDetails")) {
                        readNonces(kid);
                    }
                }
            }

            // The values read during the walk are stored only after it completes, so an exception
            // in the middle of the walk stores none of them.
            setDeviceReferenceToken(this.deviceReferenceToken);
            setDeviceNonce(this.deviceNonce);
            setAppNonce(this.applicationNonce);

            onDocumentParsed(doc);
        } catch (Exception ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "Exception in parseResponse of DeviceInterrogationResponse.", ex);
            String errorText = "parseAuthenticationRequest caught exception " + ex.getMessage();
            this.addError(new ErrorResponseException("1000", "Exception", errorText));
            setFailure(httpResponse);
        }
    }

    @Override
    public void onDocumentParsed(Document doc){
        this.success=true;
    }

    @Override
    public void setFailure(HttpResponseData httpResponse) {
        this.success = false;
    }

    private void parsePayButtonEnabled(Node payButtonEnabledNode, String kidName) {

        // Boolean.parseBoolean yields true only for the text true in any letter case; anything
        // else, null included, gives false. An element without a text child throws, and the caller
        // turns that into error 1000.
        String payButtonEnable = payButtonEnabledNode.getChildNodes().item(0).getNodeValue();
        this.payButtonEnabled = Boolean.parseBoolean(payButtonEnable);
    }

    private void parseDeviceAuthDetails(Node deviceAuthDetails) {
        NodeList nodeList = deviceAuthDetails.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node kid = nodeList.item(i);
            String kidName = kid.getNodeName();

            // Child nodes that have no children of their own, such as whitespace text nodes, are
            // skipped, and a null first-child value is read as an empty string.
            int childrenCount = kid.getChildNodes().getLength();
            if (childrenCount > 0) {
                String value = "";
                String nodeValue = kid.getChildNodes().item(0).getNodeValue();
                if (nodeValue != null) {
                    value = nodeValue;
                }

                if (kidName.equals("userName")) {
                    this.userName = value;
                } else if (kidName.equals("email")) {
                    this.email = value;
                } else if (kidName.equals("phone")) {
                    NodeList phoneNodeList = kid.getChildNodes();
                    // Only the second child node of phone is read. Its first child's value becomes
                    // phone, and an absent or null value becomes an empty string.
                    Checks.check("Bad XML, <phone> doesn't have 2 children", phoneNodeList.getLength() == 2);
                    Node phoneNumberElement = phoneNodeList.item(1);
                    String nationalNumber = null;
                    NodeList countryCodeAndNationalNodes = phoneNumberElement.getChildNodes();
                    if (countryCodeAndNationalNodes.getLength() > 0) {
                        nationalNumber = countryCodeAndNationalNodes.item(0).getNodeValue();
                    }
                    if (nationalNumber == null) {
                        nationalNumber = "";
                    }
                    this.phone = nationalNumber;
                } else if (kidName.equals("authMethod")) {
                    // A non-numeric or empty value throws NumberFormatException, which
                    // setSuccessResponse turns into error 1000.
                    this.authMethod = Integer.parseInt(value);
                } else if (kidName.equals("authSetting")) {
                    this.authSetting = Integer.parseInt(value);
                }
            }
        }
    }
}
