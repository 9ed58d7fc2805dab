/*
 * Builds a SOAP web service invoker from a definition. The pieces are a SAAJ message factory for
 * SOAP 1.1 or 1.2, a WebServiceTemplate pointed at the definition's URI, and an Apache HttpClient
 * sender that carries custom HTTP headers and a timeout. It also adds either WS-Security
 * UsernameToken or HTTP Basic credentials. Parsers and mappers for the request, the optional SOAP
 * header and the response come from the definition and the injected factories, and together they
 * shape the stage interface. The three factory setters must be called before create, which
 * dereferences those factories. Any failure inside create's try block is wrapped in
 * ExternalWSRuntimeException.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.soap;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.BasicAuthenticationSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SoapWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WSSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.InputParserFactory;
import com.pb.spectrum.platform.stages.externalws.api.runtime.OutputMapperFactory;
import com.pb.spectrum.platform.stages.externalws.api.runtime.StageInterfaceFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.StageInterfaceFactoryImpl;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvoker;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvokerFactory;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.WebServiceInvocationManager;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.CharArrayBuffer;
import org.springframework.util.MultiValueMap;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.soap.SoapVersion;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.soap.security.wss4j2.Wss4jSecurityInterceptor;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.http.HttpComponentsConnection;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;

public class SoapWebServiceInvokerFactoryImpl implements WebServiceInvokerFactory {
	
	private static final String USERNAME_TOKEN = "UsernameToken";
	private static final String BASIC = "Basic ";
	private static final String MESSAGE = "message";
	private InputParserFactory inputParserFactory;
	private OutputMapperFactory outputMapperFactory;
	private StageInterfaceFactory stageInterfaceFactory;
	private WebServiceInvocationManager logManager;		
			
	public void setInputParserFactory(InputParserFactory inputParserFactory) {
		this.inputParserFactory = inputParserFactory;
	}
	
	public void setOutputMapperFactory(OutputMapperFactory outputMapperFactory) {
		this.outputMapperFactory = outputMapperFactory;
	}
	
	public void setStageInterfaceFactory(StageInterfaceFactoryImpl stageInterfaceFactory) {
		this.stageInterfaceFactory = stageInterfaceFactory;
	}
	
	public void setLogManager(WebServiceInvocationManager logManager) {
		this.logManager = logManager;
	}
	
	@Override
	public WebServiceInvoker create(WebServiceInvokerDefinition webServiceInvokerDefinition)
			throws ExternalWSRuntimeException {
		// The assert only runs when assertions are enabled. Otherwise a wrong definition type
		// fails at the cast below with ClassCastException; that cast is outside the try, so the
		// exception is not wrapped.
		assert webServiceInvokerDefinition instanceof SoapWebServiceInvokerDefinition : "Invalid webserviceInvokerDefinition";
		
		SoapWebServiceInvokerDefinition soapDefinition = (SoapWebServiceInvokerDefinition) webServiceInvokerDefinition;

		// The SOAPAction value is fixed per invoker, and this one callback is shared by every
		// request the invoker sends.
		WebServiceMessageCallback callback = new SoapActionWebServiceMessageCallback(soapDefinition.getSoapAction());
		try {						
			SaajSoapMessageFactory messageFactory = new SaajSoapMessageFactory();
			SoapVersion version = SoapVersion.SOAP_11;
			// SOAP 1.2 is used only when the operation transport text equals the string form of
			// SoapVersion.SOAP_12. A null or any other value keeps SOAP 1.1.
			if (soapDefinition.getOperationTransport() != null && soapDefinition.getOperationTransport().equals(SoapVersion.SOAP_12.toString())) {
				version = SoapVersion.SOAP_12;
			}
			messageFactory.setSoapVersion(version);
			// afterPropertiesSet creates the underlying SAAJ message factory for the chosen
			// version. It must therefore follow setSoapVersion and come before the template uses
			// the factory.
			messageFactory.afterPropertiesSet();
			
			WebServiceTemplate template = new WebServiceTemplate(messageFactory);			
			template.setDefaultUri(webServiceInvokerDefinition.getLocationURI());

			handleRequestConfiguration(soapDefinition, template);
			
			Mapper<DOMSource> requestMapper = soapDefinition.getRequestMapper();			
			DataNodeParser<DataMap> inputParser = inputParserFactory.create(requestMapper);
			Mapper<DOMSource> headerMapper = soapDefinition.getHeadersMapper();
		
			// Header parsing is optional. Without a headers mapper the parser stays null, which
			// the invoker reads as no SOAP header to fill.
			DataNodeParser<DataMap> headerParser = headerMapper != null? inputParserFactory.create(headerMapper) : null;
				
			DataNodeParser<DOMSource> responseParser = soapDefinition.getResponseParser();		
			Mapper<List<DataMap>> outputMapper = outputMapperFactory.create(responseParser);	
						
			// The stage interface is built from the header parser first and then the request
			// parser, or from the request parser alone.
			StageInterface stageInterface = stageInterfaceFactory.create(webServiceInvokerDefinition, headerParser != null ? Arrays.asList(headerParser, inputParser) : Collections.singletonList(inputParser), outputMapper);		
			
			return new SoapWebServiceInvoker(
					webServiceInvokerDefinition,
					headerParser,
					soapDefinition.getHeadersMapper(),
					inputParser, requestMapper, responseParser, outputMapper, stageInterface, template, callback, logManager);		
		} catch(Exception e) {									
			// The cause is kept, and its message is exposed under the message key for the error
			// text.
			throw new ExternalWSRuntimeException(e, "pb.external.webservices.server.creationException", Collections.singletonMap(MESSAGE, e.getMessage()));
		}
	}

	
	/**
	 * Configures transport and security on the template. The message sender is created with the
	 * definition's header map and set on the template before any Basic credentials are put into
	 * that same map. This order still works because the sender reads the map only when a
	 * connection is created.
	 */
	private void handleRequestConfiguration(SoapWebServiceInvokerDefinition soapDefinition, WebServiceTemplate template) throws Exception {
		
		HttpComponentsMessageSender messageSender;
		
		MultiValueMap<String, String> httpHeaders = soapDefinition.getHttpHeaders();
		messageSender = new SoapHttpComponentsMessageSender(httpHeaders);							
		
		// The timeout is treated as seconds and converted to milliseconds, so 30 becomes 30000.
		// The same value is used for both connect and read, on the client that sends.
		int timeout = (int) soapDefinition.getTimeout() * 1000;
		messageSender.setHttpClient(httpClient(timeout));
		
		template.setMessageSender(messageSender);
				
		// Only the two recognised security types are handled; a null or other definition adds no
		// credentials.
		SecurityDefinition securityDefinition = soapDefinition.getSecurity();		
		if (securityDefinition instanceof WSSecurityDefinition) {
		
			WSSecurityDefinition wsSecurityDefinition = (WSSecurityDefinition) securityDefinition;
			Wss4jSecurityInterceptor interceptor = new Wss4jSecurityInterceptor();					
			// Each request then gets a WS-Security UsernameToken built from the username, password
			// and password type below.
			interceptor.setSecurementActions(USERNAME_TOKEN);			
			interceptor.setSecurementUsername(wsSecurityDefinition.getUsername());			
			interceptor.setSecurementPassword(wsSecurityDefinition.getPassword());			
		
			interceptor.setSecurementPasswordType(wsSecurityDefinition.getPasswordType());			
			
			// afterPropertiesSet prepares the interceptor from the securement settings, so it must
			// run after all of them are set.
			interceptor.afterPropertiesSet();	
			
			// This replaces any interceptors already on the template with just this one.
			template.setInterceptors(new ClientInterceptor[] {interceptor});
			
		} else if (securityDefinition instanceof BasicAuthenticationSecurityDefinition) {
			
			BasicAuthenticationSecurityDefinition basicSecurityDefinition = (BasicAuthenticationSecurityDefinition) securityDefinition;
			// Credentials are joined as user:password, with a null password written as the text
			// null. For example, user a and password b give a:b, which encodes as YTpi.
			String auth = basicSecurityDefinition.getUsername()+":"+(basicSecurityDefinition.getPassword() == null ?"null": basicSecurityDefinition.getPassword());
			// A line length of 0 turns off line breaks, so the encoded value stays on the single
			// line an HTTP header needs.
			Base64 base64codec = new Base64(0);
			// getBytes uses the platform default charset.
			byte[] base64password = base64codec.encode(auth.getBytes());							
			CharArrayBuffer buffer = new CharArrayBuffer(32);
			buffer.append(BASIC);
			// Base64 output is all ASCII, so appending its bytes as characters gives the header
			// value, such as Basic YTpi.
			buffer.append(base64password, 0, base64password.length);
			// put replaces any existing Authorization values in the shared map, so the sender adds
			// exactly this one to every connection.
			httpHeaders.put("Authorization", Collections.singletonList(buffer.toString()));
					
		}
		// Called once the HTTP client is set, completing the sender's setup.
		messageSender.afterPropertiesSet();
	}
	
		
	/**
	 * Message sender that copies a fixed set of HTTP headers onto every POST request it opens.
	 */
	static class SoapHttpComponentsMessageSender extends HttpComponentsMessageSender {
		private MultiValueMap<String, String> httpHeaders;
		
		SoapHttpComponentsMessageSender(MultiValueMap<String, String> httpHeaders) throws Exception {
			this.httpHeaders = httpHeaders;
		}
					
		@Override
		public WebServiceConnection createConnection(URI uri) throws IOException {			
			WebServiceConnection connection = super.createConnection(uri);
			// A null or empty map leaves the connection just as the parent created it.
			if (httpHeaders != null && httpHeaders.size() > 0) {
				// The parent sender creates HttpComponentsConnection instances, so this cast gives
				// access to the underlying POST request.
				HttpComponentsConnection httpConnection = (HttpComponentsConnection) connection;						
				// Multiple values for one name are joined with commas into a single header, so
				// X-Tag with values a and b becomes X-Tag: a,b.
				httpHeaders.forEach((k,v)-> httpConnection.getHttpPost().addHeader(k,String.join(",",v.toArray(new String[v.size()]))));	
			}	
			return connection;		
		}	
		
	}
	

	/**
	 * Builds the Apache HttpClient used by the sender, with the given milliseconds as both the
	 * connect and the socket timeout. RemoveSoapHeadersInterceptor runs first and strips
	 * Content-Length and Transfer-Encoding headers already set on the request, because HttpClient
	 * throws if they are present when it adds its own. Plain http and https each get their own
	 * socket factory inside a pooling connection manager, and https checks host names with the
	 * default verifier.
	 */
	public HttpClient httpClient(int timeout) throws Exception {	
		return HttpClientBuilder.create()
				  .useSystemProperties()
				  .setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())				  
				  .addInterceptorFirst(new HttpComponentsMessageSender.RemoveSoapHeadersInterceptor())
				  .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build())
				  .setSSLContext(sslContext())				  
				  .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
						  			.register("http", PlainConnectionSocketFactory.INSTANCE)				  				  		
							        .register("https", new SSLConnectionSocketFactory(sslContext(), SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
							        .build()))			    		  
				  .build();
	}
	
	
	
	/**
	 * A new context is built on each call. httpClient calls this twice, and only the one passed
	 * to the https socket factory is used.
	 */
	public SSLContext sslContext() throws Exception {		
		// no trust material given, so the default trust managers are used
		return SSLContextBuilder.create().build();
	}	
}
