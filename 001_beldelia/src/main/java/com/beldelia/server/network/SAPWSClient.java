/*
 * Sends SAP control SOAP calls and turns the first element of the SOAP body into an object of the
 * requested class using JAXB. A call goes either straight to the endpoint by HTTP POST with Basic
 * auth (request) or through the host's connected probe (pipe); both build the same envelope with
 * getRequestContent. The constructor picks the endpoint, the credentials and the namespace target.
 * Arguments and options set on the client are added to every later envelope until they are
 * replaced or, for arguments only, cleared by dispose(). plainResponse keeps the raw text of the
 * last reply.
 */
package com.beldelia.server.network;

import com.beldelia.common.sapcontrol.ParameterValueResponse;
import com.beldelia.common.saphostcontrol.InstanceOptionsFlags;
import com.beldelia.common.saphostcontrol.OperationOptions;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.SRParameter;
import com.beldelia.common.utils.SRParameters;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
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
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
	
	private String user = "";
	private String pass = "";
	public SRJson json = new SRJson();
	private String target = "SAPControl";
	private SRParameters arguments = null;
	
	private String plainResponse;
	
	private OperationOptions options = null;	
	private String iNr = "";
	private Host host;
	
	/**
	 * Sets no host or credentials, so pipe() always fails here with "Host is null", and envelopes
	 * keep the default SAPControl namespace.
	 */
	public SAPWSClient( String ip ) {
		endPoint = "http://" + ip + ":1128/SAPHostControl";
	}
	
	/**
	 * Targets the instance's own port on its host name under /SAPHostAgent, using the instance OS
	 * credentials; the json fields describe this instance for callers.
	 */
	public SAPWSClient( Instance instance ) {		
		this.user = instance.osUser;
		this.pass = instance.osPassword;
		endPoint = "http://" + instance.host().name + ":" + instance.port + "/SAPHostAgent";
		this.host = instance.host();
		this.iNr = instance.nr; 
		
		json.add( "sid", instance.SID );
		json.add( "ip", this.host.ip );
		json.add( "hostName", this.host.name );
		json.add( "nr", instance.nr );
		json.add( "port", instance.port );		
	}
	
	/**
	 * Uses fixed port 1128 and the SAPHostControl namespace; iNr "99" is the number sent in pipe
	 * messages for host-level calls.
	 */
	public SAPWSClient( Host host ) {	
		
		this.host = host;
		this.user = host.osUser; 
		this.pass = host.osPassword;
		endPoint = "http://" + host.name + ":1128/SAPHostControl";				
		this.iNr = "99";
		json.add( "ip", host.ip );
		json.add( "hostName", host.name );
		json.add( "alias", host.alias  );
		json.add( "url", endPoint );
		
		target = "SAPHostControl";		
	}
	
	public void setUser( String usr, String pass ) {
		this.user = usr;
		this.pass = pass;		
	}
	
	public void setArguments(  SRParameters params ) {
		this.arguments = params;
	}

	public void setOptions( OperationOptions ops ) {
		options = ops;
	}
	
	/**
	 * Only called when options is non-null. The order is fixed: mTimeout, then mOptions items if
	 * any flags are present, then mSoftTimeout. A timeout of 30 with no flags gives
	 * <aOptions><mTimeout>30</mTimeout><mSoftTimeout>…</mSoftTimeout></aOptions>.
	 */
	private String getOptions() {
		String opt = "";
		
		opt = "<aOptions>" +
				"<mTimeout>" + options.getMTimeout() + "</mTimeout>";
		
		if (options.getMOptions() != null) {
			opt += "<mOptions>";
			for ( InstanceOptionsFlags f: options.getMOptions().getItem() ){
				opt += "<item>" +  f.value() + "</item>";
			}			
			opt += "</mOptions>";
		}		
		
		opt+= "<mSoftTimeout>" + options.getMSoftTimeout() + "</mSoftTimeout>";
		opt+="</aOptions>";
		return opt;
	}	
	
	/**
	 * Fails when the call fails, and also when the returned value is null or empty, so a
	 * successful result always carries text.
	 */
	public CallResult getParameter( String parameter ) {

	   	SAPWSRequest<ParameterValueResponse> r = request( "ParameterValue", ParameterValueResponse.class, new SRParameters( "parameter", parameter ));
	    if (r.error) {
	   		return CallResult.error( r.errorMessage );
	   	}

		String returnValue = r.object.getValue();
	   	if (returnValue == null || returnValue.isEmpty()) {
	   		return CallResult.error("Cannot get parameter");
	   	}
	   	return CallResult.success(returnValue);
	}	
	
	/**
	 * Each parameter becomes a <key>value</key> element directly inside the operation element, and
	 * each argument becomes an aArguments item. For op "X" with parameter p=v under target
	 * SAPControl, the body is <ns1:X xmlns:ns1="urn:SAPControl"><p>v</p></ns1:X>.
	 */
	private String getRequestContent( String op, SRParameters parameters ) {
		StringBuilder content = new StringBuilder();
		content
			.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
			.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"")
			.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">")
			.append("<SOAP-ENV:Body>")
			.append("<ns1:" + op + " xmlns:ns1=\"urn:" + target + "\">");
		
		if (parameters != null) {
			for ( SRParameter p : parameters.list ) {
				content.append( "<" ).append( p.key ).append( ">" ).append( p.value ).append( "</" ).append( p.key ).append( ">" );
			}
		}
		
		if (arguments != null) {
			content.append("<aArguments>");
			for ( SRParameter p : arguments.list ) {
				content.append( "<item><mKey>" ).append( p.key ).append( "</mKey><mValue>" ).append( p.value ).append( "</mValue></item>");
			}
			content.append("</aArguments>");
		}
		 
		
		if (options != null) {
			content.append( getOptions() );
		}
		
		content	
			.append("</ns1:" + op + ">")
			.append("</SOAP-ENV:Body>")
			.append("</SOAP-ENV:Envelope>\r\n\r\n");
		
		String xml = content.toString();
	 
		return xml;		
	}	
	
	/**
	 * Runs synchronously: the listener is called on the caller's thread with the finished request,
	 * whether it succeeded or failed, and must not be null.
	 */
	public <T>  SAPWSRequest<T> request( String op, Class<T> type, SRParameters params, SAPWSResponseListener<T> listener ) {
		SAPWSRequest<T> r = request(op, type, params);
		listener.completed( r );
		return r;
	}
	
	/**
	 * Errors found before anything is sent (no host, no probe, not connected, credentials already
	 * set, or GetProcessList) are ordinary errors. Failures from the probe call or from its reply
	 * are marked fatal, while exceptions become ordinary errors. Only a client with no user or
	 * password set can use this path.
	 */
	protected <T>  SAPWSRequest<T> pipe( String op, Class<T> type, SRParameters params) {
		
		SAPWSRequest<T> result = new SAPWSRequest<>("pipe");

		if (host == null) {
			return result.error("Host is null");
		}
		
		ProbeHandler h = host.getProbe();
		if (h == null) { 
			return result.error("Probe is null");
		}
		
		if ( !h.connected() ) {
			return result.error("Probe is not connected");
		}

		if (user != null && !user.isEmpty() && pass!=null && !pass.isEmpty()) {
			return result.error("User and password is already defined");
		}		

		if (op.equals("GetProcessList")) {
			return result.error("Command doesnt require authentication");
		}
		
		Debugger.print("Pipe [" + host.name + "] :" + op );

		try {
			String wsData = getRequestContent(op, params);
			// message format: pipe|<instance number>;<request>
			CallResult wsResult = h.wsCall( "pipe|" + iNr + ";" + wsData );
			if (wsResult.error) {
				return result.fatal( wsResult.message );
			}
			plainResponse = wsResult.message;
			// The probe signals failure inside the message text, so any reply starting with
			// "Error" is treated as fatal.
			if (plainResponse.startsWith("Error")) {
				return result.fatal(plainResponse);
			}
			
			result.object = parse( plainResponse, type);
			// The class must match exactly, so a subclass of the requested type counts as a parse
			// failure.
			if ( result.object == null || result.object.getClass() != type ) {
				return result.fatal("Cannot parse result");
			}
		} catch ( Exception e ) {
			return result.error( e );
		}
		return result;		
	}
	
	/**
	 * Performs one blocking POST under the Timeouts limits. A non-200 status returns the server's
	 * message, code and any SOAP faultstring. Exceptions are recorded with the endpoint URL, and
	 * the connection is closed in every case.
	 */
	public <T>  SAPWSRequest<T> request( String op, Class<T> type, SRParameters params) {
		SAPWSRequest<T> result = new SAPWSRequest<>(endPoint);
		HttpURLConnection con = null;

		try {
			URL url = new URL(endPoint);

			String baseAuth = user + ":" + pass;
			baseAuth = Base64.getEncoder().encodeToString(baseAuth.getBytes(StandardCharsets.UTF_8));

			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.addRequestProperty("User-Agent", "Mozilla/4.0");
			con.setRequestProperty("Content-Type", "text/xml");
			con.setRequestProperty("charset", "UTF-8");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setReadTimeout(Timeouts.SAP_WS_READ);
			con.setConnectTimeout(Timeouts.SAP_WS_CONNECTION);
			con.setUseCaches(false);

			con.setRequestProperty("Authorization", "Basic " + baseAuth);

			String xml = getRequestContent(op, params);

			// Content-Length must count UTF-8 bytes, not characters: "ä" is one char but two
			// bytes.
			byte[] data = xml.getBytes("UTF-8");
			con.setRequestProperty("Content-Length", String.valueOf(data.length));
			try (OutputStream os = con.getOutputStream()) {
				os.write(data);
				os.flush();
			}
			result.responseCode = con.getResponseCode();
			if (result.responseCode != 200) {
				return result.error( readError(con) + " URL:" + endPoint );
			}

			plainResponse = readStream(con.getInputStream());
			result.object = parse( plainResponse, type);
			if ( result.object == null || result.object.getClass() != type ) {
				return result.error("Cannot parse result URL:" + endPoint);
			}
		} catch (Exception e) {
			return result.error( e, "URL:" + endPoint);
		} finally {
			SRCloser.close( con );
		}

		return result;
	}

	/**
	 * Returns null for a null stream or on an IOException. Lines are joined with no separator, so
	 * the line breaks are lost.
	 */
	private String readStream( InputStream in1 ) {
		if (in1 == null) {
			return null;
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(in1));
			StringBuilder r = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				r.append(line);
			}
			return r.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			SRCloser.close( in );
			SRCloser.close( in1 );
			in = null;
			in1 = null;
		}
	}

	/**
	 * Looks only at the direct element children of the first body element for faultstring. A 500
	 * with a fault gives "Internal Server Error 500 : <fault text>"; otherwise the default message
	 * is returned, with the exception message added if parsing throws.
	 */
	protected String readErrorFromSAPResponse( String rawData, String defaultMessage ) {
		
		if (rawData == null) {
			return defaultMessage; 
		}

		try {
			Node body = getSoapBody( rawData );
			if (body == null) {
				return defaultMessage;
			}
			NodeList nl = body.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node e = nl.item(i);
				if (!(e instanceof Element)) {
					continue;
				}
				if (e.getNodeName().equals("faultstring")) {
					return defaultMessage + " : " + e.getTextContent() ;
				}
			}
			return defaultMessage;
		} catch (Exception c) {
			c.printStackTrace();
			return defaultMessage + " " + c.getMessage();
		}
	}
 
	/**
	 * If even the status line cannot be read, returns a fixed message plus the exception text and
	 * skips the body.
	 */
	private String readError(HttpURLConnection con) {
		
		String defaultMsg; 

		try {
			defaultMsg = con.getResponseMessage() + " " + con.getResponseCode(); 
		} catch ( Exception e ) {
			return "No message from server." + e.getMessage();
		}

		return readErrorFromSAPResponse( readStream( con.getErrorStream() ), defaultMsg);
	} 
	
	/**
	 * Parses the text as a SOAP message and returns the first element child of the body, or null
	 * if there is none.
	 */
	private Node getSoapBody( String content ) throws Exception {
		MessageFactory mf = MessageFactory.newInstance();
		InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
		SOAPMessage sm = mf.createMessage(new MimeHeaders(), in);
		sm.getSOAPBody().removeNamespaceDeclaration("urn:SAPControl");
		sm.getSOAPBody().removeNamespaceDeclaration("urn:SAPHostControl");
		
		return getFirstElement( sm );
	}
	
	private Node getFirstElement( SOAPMessage sm ) throws Exception {
		// find first element
		NodeList nodeList = sm.getSOAPBody().getChildNodes();
		Node  target = null;
		for (int idx = 0; idx < nodeList.getLength(); ++idx) {
			if (nodeList.item(idx) instanceof Element) {
				target = nodeList.item(idx);
				break;
			}
		}

		return target;
	}
	
	@SuppressWarnings("unchecked")
	private  <T> T parse( String content, Class<T> type ) throws Exception {
		return (T) getInstance( getSoapBody( content ), type);
	}
	
	/**
	 * Creates a new JAXBContext on every call; unmarshalling errors are logged and produce null,
	 * which callers treat as "Cannot parse result".
	 */
	@SuppressWarnings("unchecked")
	private  <T> T getInstance( Node document, Class<T> type ) throws Exception {
		
		try {
			JAXBContext jc = JAXBContext.newInstance(type);
			Unmarshaller u = jc.createUnmarshaller();
			return  (T)u.unmarshal(document);
		} catch ( Exception e ) {
			e.printStackTrace();
			Debugger.error(e);
		}
		
		return null;
	}
	
	/**
	 * Clears only the arguments; options, credentials and endpoint stay as they were.
	 */
	public void dispose() {
		arguments = null;
		return; 
	}
	
}
