package com.paypal.merchant.sdk.internal.a.request;

import android.content.Context;

import com.paypal.merchant.sdk.internal.ErrorCodeMapper;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.network.ServiceResponse;
import com.paypal.merchant.sdk.internal.base.BaseResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles XML replies: setSuccessResponse keeps the raw HTTP response, parses its body into a DOM
 * and runs checkErrors, which reads the Ack element and turns Errors, legacy error or unparsable
 * content into ErrorResponseException entries added through addError. The parsed document reaches
 * subclasses only through setData, which forwards to onDocumentParsed; setSuccessResponse itself
 * does not call it. Subclasses can pull a device reference token and nonces out of nodes into the
 * public fields and write values to files in the SDK's private directory.
 */
public abstract class XmlResponse extends BaseResponse implements ServiceResponse<Document, HttpResponseData> {
    /**
     * Filled by readDeviceReferenceToken; applicationNonce and deviceNonce below are filled by
     * readNonces.
     */
    public String deviceReferenceToken;
    public String applicationNonce;
    public String deviceNonce;

    protected HttpResponseData response;

    private String correlationId;

    @Override
    public HttpResponseData getResult() {
        return response;
    }

    @Override
    public void setSuccessResponse(HttpResponseData response) {
        // Stored before parsing, so getResult returns the response even when the body fails to
        // parse.
        this.response = response;

        try {
            DocumentBuilderFactory docBuilderFactory = newDocumentBuilderFactory();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // The raw bytes go to the parser, which works out the encoding from the XML itself.
            Document doc = docBuilder.parse(new ByteArrayInputStream(response.body));

            // The boolean from checkErrors is not used here; errors reach callers only through
            // addError. The body becomes a String with the platform default charset just to attach
            // it to an unparsable error.
            checkErrors(doc, new String(response.body));

        }
        catch (ParserConfigurationException e) {
            // A parser that cannot be set up is only logged; no error is added for it.
            SdkLogger.logErrorWithCause("PPHSDK", "ParserConfigurationException in parseResponse: ", e);
            e.printStackTrace();
        }
        catch (Exception e) {
            // A body that is not well-formed XML, or that checkErrors cannot read, is an error.
            SdkLogger.logErrorWithCause("PPHSDK", "Exception in parseResponse: ", e);
            e.printStackTrace();
            addError(new ErrorResponseException(ErrorCodeMapper.UnparsableServerErrorCode, "Error response was unparsable", new String(response.body)));
        }

    }

    @Override
    public void setData(Document data) {
        onDocumentParsed(data);
    }

    public abstract void onDocumentParsed(Document doc);

    @Override
    public void setErrorResponse(HttpResponseData errorResponse) {
        // The HTTP status becomes the error code, so a 503 reply gives code "503", an empty short
        // message and the body text as the long message.
        addError(new ErrorResponseException(String.valueOf(errorResponse.statusCode), "", new String(
                errorResponse.body)));

    }

    /**
     * Returns true both when checkErrors finds an error and when the reply cannot be encoded or
     * parsed, so a caller cannot tell the two apart; checkErrors may also add errors as a side
     * effect.
     */
    protected boolean replyHasErrors(String reply) {
        try {
            DocumentBuilderFactory docBuilderFactory = newDocumentBuilderFactory();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new ByteArrayInputStream(reply.getBytes("UTF-8")));

            return checkErrors(doc, reply);
        }
        catch (Exception e) {
            SdkLogger.logErrorWithCause("PPHSDK", "Exception in replyHasErrors: ", e);
        }
        return true;
    }

    // Refuses DOCTYPE declarations where the parser supports it, so external entities are not resolved
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e) {
            // the parser does not support this feature
        }
        // Entity references stay as nodes instead of being replaced by their text.
        docBuilderFactory.setExpandEntityReferences(false);
        return docBuilderFactory;
    }

    protected boolean checkErrors(Document doc, String rawReply) {
        boolean bFoundError = false;
        NodeList ackNodes = null;

        // Tries Ack first and falls back to lowercase ack; a reply with neither counts as an
        // error.
        ackNodes = doc.getElementsByTagName("Ack");
        if (ackNodes == null || ackNodes.getLength() == 0) {
            ackNodes = doc.getElementsByTagName("ack");
        }

        if (ackNodes == null || ackNodes.getLength() == 0) {
            bFoundError = true;
        }
        else {
            // Reads the first Ack's first child text; an empty Ack element has no child, so this
            // throws NullPointerException, which reaches the catch of setSuccessResponse or
            // replyHasErrors.
            String ack = ackNodes.item(0).getChildNodes().item(0).getNodeValue();
            // Exact, case-sensitive match, so "SuccessWithWarning" or "success" is treated as an
            // error.
            if (!ack.equals("Success")) {
                bFoundError = true;
            }
        }

        if (bFoundError) {
            NodeList errorElementList = doc.getElementsByTagName("Errors");

            if (errorElementList.getLength() > 0) {
                // One ErrorResponseException per Errors element, so two Errors blocks add two
                // errors.
                for (int i = 0; i < errorElementList.getLength(); ++i) {
                    Node errorElement = errorElementList.item(i);
                    NodeList errorList = errorElement.getChildNodes();
                    addErrorFromNodes(errorList);
                }
            }
            else { // perhaps it's an old error
                // Only searched when no Errors element exists.
                errorElementList = doc.getElementsByTagName("error");
                if (errorElementList.getLength() > 0) {
                    for (int i = 0; i < errorElementList.getLength(); ++i) {
                        Node errorElement = errorElementList.item(i);
                        NodeList errorList = errorElement.getChildNodes();

                        addErrorFromLegacyNodes(errorList);
                    }
                }
                else {
                    // Fell through to some unparsable error
                    addError(new ErrorResponseException(ErrorCodeMapper.UnparsableServerErrorCode, "Error response was unparsable", rawReply));
                }
            }
        }

        return bFoundError;
    }

    private void addErrorFromNodes(NodeList errorNodes) {
        String errorCode = "";
        String shortMessage = "";
        String longMessage = "";
        // Children with the same name overwrite earlier ones, so a second ErrorCode wins; absent
        // parts stay empty strings.
        for (int i = 0; i < errorNodes.getLength(); ++i) {
            Node errorNode = errorNodes.item(i);
            NodeList errorElements = errorNode.getChildNodes();

            // because child nodes can be the tags as well as the "foo" part of
            // the body
            // we need to validate that the nodes have something first
            if (errorElements.getLength() > 0) {
                // Only the first child is read, so text split across several child nodes keeps
                // only its first piece.
                String nodeValue = errorElements.item(0).getNodeValue();
                if (errorNode.getNodeName().equals("ErrorCode")) {
                    errorCode = nodeValue;
                }
                else if (errorNode.getNodeName().equals("ShortMessage")) {
                    shortMessage = nodeValue;
                }
                else if (errorNode.getNodeName().equals("LongMessage")) {
                    longMessage = nodeValue;
                }
            }
        }

        // Added even when none of the three tags was found, giving an error with all fields empty.
        addError(new ErrorResponseException(errorCode, shortMessage, longMessage));
    }

    private void addErrorFromLegacyNodes(NodeList errorNodes) {
        String errorId = "";
        String severity = "";
        String message = "";
        String parameter = "";
        String errorMessage = "";

        for (int i = 0; i < errorNodes.getLength(); ++i) {
            Node errorNode = errorNodes.item(i);
            NodeList errorElements = errorNode.getChildNodes();

            // Whitespace text between the tags has no children and reads as "".
            String nodeValue = errorElements.getLength() > 0 ? errorElements.item(0).getNodeValue() : "";
            if (errorNode.getNodeName().equals("errorId")) {
                errorId = nodeValue;
            }
            else if (errorNode.getNodeName().equals("severity")) {
                severity = nodeValue;
            }
            else if (errorNode.getNodeName().equals("message")) {
                message = nodeValue;
            }
            else if (errorNode.getNodeName().equals("parameter")) {
                parameter = nodeValue;
            }

            // Rebuilt after every child, so it ends up using the last severity and message;
            // severity Error and message Bad give "Error: Bad", and with neither present it is ":
            // ".
            errorMessage = severity + ": " + message;
        }

        // The parameter text is passed as the third argument, the place where addErrorFromNodes
        // passes LongMessage.
        addError(new ErrorResponseException(errorId, errorMessage, parameter));
    }

    /**
     * Stores the text of the node's first child in deviceReferenceToken.
     */
    protected void readDeviceReferenceToken(Node node, String key) {
        NodeList children = node.getChildNodes();
        // A node with no children makes child null and getNodeValue throw NullPointerException.
        Node child = children.item(0);
        deviceReferenceToken = child.getNodeValue(); // get the text in the node
    }

    protected void readNonces(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            String key = null;
            String value = null;
            Node child = children.item(i);

            key = child.getNodeName();

            // Only element children have child nodes, so whitespace text between tags is skipped;
            // names other than applicationNonce and deviceNonce are ignored.
            if (child.getChildNodes().getLength() > 0) {
                // get the text in the node
                value = child.getChildNodes().item(0).getNodeValue();

                if (key.compareTo("applicationNonce") == 0) {
                    this.applicationNonce = value;
                }
                if (key.compareTo("deviceNonce") == 0) {
                    this.deviceNonce = value;
                }
            }
        }

    }

    /**
     * Writes the file DeviceReferenceToken; the deviceReferenceToken field is left unchanged.
     */
    public void setDeviceReferenceToken(String token) throws IOException {
        saveToFile("DeviceReferenceToken", token);
    }

    protected void setDeviceNonce(String nonce) throws IOException {
        saveToFile("DeviceNonce", nonce);
    }

    protected void setAppNonce(String nonce) throws IOException {
        saveToFile("AppNonce", nonce);
    }

    protected void saveToFile(String fileName, String fileContents) throws IOException {
        File dataDir = SdkCore.getContext().getDir(SdkCore.getLibraryName(), Context.MODE_PRIVATE);
        // Files live in the app-private directory named by the library name, one file per key.
        File file = new File(dataDir, fileName);
        if (!file.exists())
            file.createNewFile();
        // Writing contents to a file
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(fileContents.getBytes());
        fos.flush();
        fos.close();
    }

    @Override
    public String getCorrelationId() {
        // Null until setCorrelationId is called.
        return correlationId;
    }

    /**
     * getCorrelationId returns exactly what was last set here.
     */
    @Override
    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }
}
