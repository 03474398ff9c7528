/*
 * Calls SOAP operations on an SAP host agent, either directly over HTTP through request() or
 * relayed through the host's connected probe through pipe(). Both paths build the same envelope in
 * getRequestContent from the operation name, the target namespace, the per-call parameters, and
 * any arguments and options set beforehand. Replies are read with SAAJ down to the first body
 * element and then unmarshalled with JAXB into the expected class. A SOAP fault becomes an
 * SAPWSCFault or an error result. Errors and responses go to a daily log named after the host, and
 * json collects descriptive fields about the target.
 */
package com.beldelia.server.network;

import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.sapcontrol.ParameterValueResponse;
import com.beldelia.common.saphostcontrol.InstanceOptionsFlags;
import com.beldelia.common.saphostcontrol.OperationOptions;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.SRParameter;
import com.beldelia.common.utils.SRParameters;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;
import com.beldelia.server.host.ProbeRequestListener;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.statics.Timeouts;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SAPWSClient {

    public String endPoint = "";

    public SRJson json = new SRJson();

    private String target = "SAPControl";

    private SRParameters arguments = null;

    private String plainResponse;

    private OperationOptions options = null;

    private String iNr = "";

    private Host host;


    /**
     * Targets the instance's host and port on the /SAPHostAgent path with the SAPControl
     * namespace, and keeps the instance number as the prefix for piped calls.
     */
    public SAPWSClient(Instance i) {
        endPoint = "http://" + i.host().name + ":" + i.port + "/SAPHostAgent";
        host = i.host();
        iNr = i.nr;
        json.add("sid", i.SID);
        json.add("ip", host.ip);
        json.add("hostName", host.name);
        json.add("nr", i.nr);
        json.add("port", i.port);
    }

    /**
     * Targets the host control service on port 1128, and uses instance number 99 for piped calls.
     */
    public SAPWSClient(Host h) {
        host = h;
        endPoint = "http://" + host.name + ":1128/SAPHostControl";
        iNr = "99";
        json.add("ip", host.ip);
        json.add("hostName", host.name);
        json.add("alias", host.alias);
        json.add("url", endPoint);
        target = "SAPHostControl";
    }

    /**
     * host stays null here, so pipe() fails at once and log file names carry no host suffix.
     */
    public SAPWSClient(String host) {
        endPoint = "http://" + host + ":1128/SAPHostControl";
        target = "SAPHostControl";
    }


    /**
     * Arguments persist across calls until they are replaced or dispose() clears them, and every
     * later envelope includes them as aArguments items.
     */
    public void setArguments(SRParameters arg) {
        arguments = arg;
    }


    /**
     * Options persist like arguments, and each later envelope includes them as an aOptions block.
     */
    public void setOptions(OperationOptions opt) {
        options = opt;
    }


    /**
     * Writes mTimeout, then the optional mOptions item list, then mSoftTimeout. It is only called
     * when options is non-null.
     */
    private String getOptions() {
        String op = "<aOptions>";
        op += "<mTimeout>" + options.getMTimeout() + "</mTimeout>";
        if (options.getMOptions() != null) {
            op += "<mOptions>";
            for (InstanceOptionsFlags io : options.getMOptions().getItem()) {
                op += "<item>" + io.value() + "</item>";
            }
            op += "</mOptions>";
        }
        op += "<mSoftTimeout>" + options.getMSoftTimeout() + "</mSoftTimeout>";
        op += "</aOptions>";
        return op;
    }


    /**
     * Sends ParameterValue with a single parameter element. A null or empty value counts as
     * failure, so a success always carries a non-empty string.
     */
    public CallResult getParameter(String name) {

        SAPWSRequest r = request("ParameterValue", ParameterValueResponse.class, new SRParameters("parameter", name));
        if (r.error) return CallResult.error(r.errorMessage);
        String res = ((ParameterValueResponse) r.object).getValue();
        if (res == null || res.isEmpty()) return CallResult.error("Cannot get parameter");
        return CallResult.success(res);
    }


    /**
     * The operation becomes an ns1-prefixed element in namespace urn:<target>. For example, op
     * ParameterValue with target SAPControl opens <ns1:ParameterValue xmlns:ns1="urn:SAPControl">.
     */
    private String getRequestContent(String op, SRParameters params) {

        StringBuilder b = new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        b.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"");
        b.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">");
        b.append("<SOAP-ENV:Body>");

        b.append("<ns1:").append(op).append(" xmlns:ns1=\"urn:").append(target).append("\">");
        if (params != null)
            for (SRParameter p : params.list) {
                b.append("<").append(p.key).append(">").append(p.value).append("</").append(p.key).append(">");
            }

        if (arguments != null) {
            b.append("<aArguments>");
            for (SRParameter a : arguments.list) {
                b.append("<item><mKey>").append(a.key).append("</mKey><mValue>").append(a.value).append("</mValue></item>");
            }
            b.append("</aArguments>");
        }

        if (options != null) b.append(getOptions());

        b.append("</ns1:").append(op).append(">");

        b.append("</SOAP-ENV:Body>");
        // The envelope ends with two CRLF pairs after the closing tag.
        b.append("</SOAP-ENV:Envelope>\r\n\r\n");

        return b.toString();
    }


    /**
     * Logs the error, reports it to the listener, and returns false, so callers can return its
     * result directly as pipe's outcome.
     */
    private boolean error(CallListener listener, String error) {
        SRFileLogger.logDaily("SAPHostAgent_" + (host == null ? "" : host.name), "ERROR - " + error);
        listener.completed(CallResult.error(error));
        return false;
    }


    /**
     * Writes to the daily file SAPHostAgent_ followed by the host name, or with nothing after the
     * underscore when there is no host.
     */
    private boolean log(String text) {
        SRFileLogger.logDaily("SAPHostAgent_" + (host == null ? "" : host.name), text);
        return true;
    }


    /**
     * Making a LOCAL call thru Probe (connector, pipe)
     *
     * @param op       - operation
     * @param cls      - expected result class
     * @param params   - parameters map
     * @param listener - completion listener
     * @param <T>      - generic type of T
     * @return - true if properly created call, false if failed and completion method is called
     */
    public <T> boolean pipe(String op, Class<T> cls, SRParameters params, CallListener listener) {

        // Each failed precondition reports through the listener synchronously and returns false,
        // as the javadoc describes.
        if (host == null) return error(listener, "Host is null");
        ProbeHandler p = host.getProbe();
        if (p == null) return error(listener, "BeldeLia probe is not installed or not connected");
        if (!p.connected()) return error(listener, "Probe is not connected");
        String req = "";

        log(op);

        try {
            String cont = getRequestContent(op, params);
            // The probe request text is "pipe|", then the instance number, then ";", then the
            // envelope, for example "pipe|99;<?xml ...".
            req = "pipe|" + iNr + ";" + cont;
        } catch (Exception e) {
            return error(listener, "getRequestContent - " + Utils.exception(e));
        }

        // Runs when the probe answers. It follows the same convention as pipe: false after
        // reporting an error, true after delivering a result.
        ProbeRequest r = new ProbeRequest(req, new ProbeRequestListener() {
            @Override
            public boolean completed(ProbeRequest request) {

                if (request.error) {
                    return error(listener, "ProbeRequestError - " + request.errorText);
                } else {

                    log("PIPEResponse" + op + " >> " + request.response);

                    // A probe reply that begins with "Error" is treated as a failure on the probe
                    // side and is not parsed as SOAP.
                    if (request.response.startsWith("Error")) {
                        return error(listener, "ProbeRequestError FromProbe -  - " + request.response);
                    }

                    CallResult res = new CallResult();
                    try {
                        res.value = parse(request.response, cls);
                        // parse returns an SAPWSCFault for a SOAP fault, and its text is passed to
                        // the listener as the error.
                        if (res.value.getClass() == SAPWSCFault.class) {
                            SAPWSCFault f = (SAPWSCFault) res.value;
                            return error(listener, f.error);
                        }
                    } catch (Exception e) {
                        return error(listener, "ProbeRequest ParseError-" + Utils.exception(e));
                    }

                    // The result must be exactly of class cls; an instance of a subclass is
                    // rejected too.
                    if (res.value == null || res.value.getClass() != cls) {
                        return error(listener, "ProbeRequest - Cannot parse result - ");
                    } else {
                        listener.completed(res);
                        return true;
                    }

                }
            }
        });
        r.parse = false;
        p.addRequest(r);

        return true;
    }


    /**
     * Performs a blocking POST of the envelope, limited by the connect and read timeouts in
     * Timeouts. The returned SAPWSRequest holds the response code and either the parsed object or
     * an error.
     */
    public <T> SAPWSRequest<T> request(String op, Class<T> cls, SRParameters params) {

        SAPWSRequest<T> req = new SAPWSRequest<>(endPoint);
        URL url;
        HttpURLConnection urlConnection = null;

        try {

            url = new URL(endPoint);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.addRequestProperty("User-Agent", "Mozilla/4.0");
            urlConnection.setRequestProperty("Content-Type", "text/xml");
            urlConnection.setRequestProperty("charset", "UTF-8");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setReadTimeout(Timeouts.SAP_WS_READ);
            urlConnection.setConnectTimeout(Timeouts.SAP_WS_CONNECTION);
            urlConnection.setUseCaches(false);
            // The body is encoded to UTF-8 before Content-Length is set, so the length counts
            // bytes rather than characters; for example, "é" counts as 2.
            byte[] bytes = getRequestContent(op, params).getBytes("UTF-8");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));

            try (OutputStream os = urlConnection.getOutputStream()) {

                os.write(bytes);
                os.flush();
            }

            req.responseCode = urlConnection.getResponseCode();
            // On any status other than 200, the error text from readError is returned with the
            // endpoint appended.
            if (req.responseCode != HttpURLConnection.HTTP_OK) {
                String er = readError(urlConnection) + " URL:" + endPoint;
                return req.error(er);
            } else {
                // plainResponse keeps the most recent raw reply on this client.
                plainResponse = readStream(urlConnection.getInputStream());
                log(plainResponse);

                req.object = parse(plainResponse, cls);
                // A fault reply parses to an SAPWSCFault, whose class differs from cls, so it also
                // ends in this error.
                if (req.object == null || req.object.getClass() != cls) {
                    return req.error("Cannot parse result URL:" + endPoint);
                }
            }

        } catch (Exception e) {
            // Any exception, including connection, timeout or parse failures, becomes an error on
            // req with the endpoint appended.
            return req.error(e, "URL:" + endPoint);
        } finally {
            // The finally block closes the connection on every path, including the early returns
            // above.
            SRCloser.close(urlConnection);
            urlConnection = null;
        }

        return req;
    }


    /**
     * Joins all lines with their line breaks dropped. It returns null for a null stream or a read
     * error, and closes the reader and the stream in both cases.
     */
    private String readStream(InputStream stream) {

        if (stream == null) return null;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder result = new StringBuilder();

            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                result.append(inputLine);
            }
            return result.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            SRCloser.close(bufferedReader);
            bufferedReader = null;
            SRCloser.close(stream);
            stream = null;
        }

        return null;
    }


    /**
     * Appends the SOAP fault text to the base message after " : ". The text comes from the body's
     * fault or from a faultstring child of the first body element. A null body returns the base
     * message unchanged.
     */
    protected String readErrorFromSAPResponse(String resp, String error) {

        if (resp == null) return error;
        try {
            SAPWSSOAPBody b = getSoapBody(resp);
            if (!b.fault.isBlank()) return error + " : " + b.fault;
            if (b.root == null) return error;

            NodeList l = b.root.getChildNodes();

            for (int i = 0; i < l.getLength(); i++) {
                Node n = l.item(i);
                if (!(n instanceof Element)) continue;
                if (n.getNodeName().equals("faultstring")) return error + " : " + n.getTextContent();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return error + " " + e.getMessage();
        }
        return error;
    }


    /**
     * The base text is the status message followed by the code, for example "Internal Server Error
     * 500". If the status cannot be read, the result is "No message from server." followed by the
     * exception message.
     */
    private String readError(HttpURLConnection con) {

        String error = "Error:";
        String inoutError;

        try {
            inoutError = con.getResponseMessage() + " " + con.getResponseCode();
        } catch (Exception e) {
            return "No message from server." + e.getMessage();
        }

        inoutError = readErrorFromSAPResponse(readStream(con.getErrorStream()), inoutError);

        return inoutError;
    }


    /**
     * Parses the text as a SOAP message. On a fault, only fault is set and root stays null.
     * Otherwise the two urn namespace declarations are removed from the body before its first
     * element is taken as root.
     */
    private SAPWSSOAPBody getSoapBody(String content) throws Exception {

        MessageFactory factory = MessageFactory.newInstance();
        SAPWSSOAPBody sa = new SAPWSSOAPBody();
        ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
        SOAPMessage soapMsg = factory.createMessage(new MimeHeaders(), bais);
        if (soapMsg.getSOAPBody().hasFault()) {
            sa.fault = soapMsg.getSOAPBody().getFault().getFaultString();
            return sa;
        }

        soapMsg.getSOAPBody().removeNamespaceDeclaration(("urn:SAPControl"));
        soapMsg.getSOAPBody().removeNamespaceDeclaration(("urn:SAPHostControl"));
        sa.root = getFirstElement(soapMsg);
        return sa;
    }


    /**
     * Skips text and whitespace nodes, and returns null when the body has no element child.
     */
    private Node getFirstElement(SOAPMessage msg) throws Exception {

        NodeList l = msg.getSOAPBody().getChildNodes();
        Node el = null;
        for (int i = 0; i < l.getLength(); i++) {
            Node n = l.item(i);
            if (n instanceof Element) {
                el = l.item(i);
                break;
            }
        }
        return el;
    }


    /**
     * A fault is returned as an SAPWSCFault through an unchecked cast to T, which is why callers
     * compare the result's class to detect it.
     */
    private <T> T parse(String response, Class<T> cls) throws Exception {

        SAPWSSOAPBody sa = getSoapBody(response);
        if (!sa.fault.isBlank()) return (T) new SAPWSCFault(sa.fault);
        return getInstance(sa.root, cls);
    }

    /**
     * Unmarshals the first element of the SOAP body into an object of the given class
     *
     * @param root - element containing the object
     * @param cls  - expected Object class
     * @param <T>  - generic
     * @return the unmarshalled object, or null if it cannot be unmarshalled
     * @throws Exception
     */
    private <T> T getInstance(Node root, Class<T> cls) throws Exception {
        try {
            // A new JAXB context is built for cls on every call.
            JAXBContext jaxbContext = JAXBContext.newInstance(cls);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            return (T) jaxbUnmarshaller.unmarshal(root);
        } catch (Exception e) {
            e.printStackTrace();
            Debugger.error(e);
        }
        return null;
    }


    /**
     * Clears only the arguments; options, endpoint and host remain for later calls.
     */
    public void dispose() {
        arguments = null;
    }


}
