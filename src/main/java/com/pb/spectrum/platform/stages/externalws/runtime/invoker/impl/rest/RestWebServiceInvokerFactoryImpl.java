/*
 * Builds a RestWebServiceInvoker from a REST invoker definition. create sets up a RestTemplate in
 * three steps. It restricts the Jackson converter to the configured content types and installs an
 * HttpComponents request factory chosen by the security definition, with timeouts and a pooled
 * HTTP/HTTPS client. It also adds a header interceptor carrying the definition's headers plus
 * Content-Type and Accept. It then asks the injected factories for the input parser, output mapper
 * and stage interface and passes them all to the invoker. The setters must be called before
 * create, which uses each injected collaborator.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.rest;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.common.spring.web.BasicAuthHttpComponentsClientHttpRequestFactory;
import com.pb.spectrum.common.spring.web.HeaderClientHttpRequestInterceptor;
import com.pb.spectrum.platform.stages.externalws.api.BasicAuthenticationSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.NullSecurityDefinition;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.SecurityDefinition;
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

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

public class RestWebServiceInvokerFactoryImpl implements WebServiceInvokerFactory {

    private static final Logger logger = LoggerFactory.getLogger(RestWebServiceInvokerFactoryImpl.class);

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT = "Accept";
    private static final String URL = "url";
    private static final String TYPE = "type";

    private InputParserFactory inputParserFactory;
    private OutputMapperFactory outputMapperFactory;
    private StageInterfaceFactory stageInterfaceFactory;
    private WebServiceInvocationManager logManager;
    /**
     * Media type strings given to the Jackson converter in create; each must parse with
     * MediaType.valueOf or create fails.
     */
    private List<String> supportedContentTypes;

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

    public void setSupportedContentTypes(List<String> supportedContentTypes) {
        this.supportedContentTypes = supportedContentTypes;
    }

    @Override
    public WebServiceInvoker create(WebServiceInvokerDefinition webServiceInvokerDefinition) throws ExternalWSRuntimeException {
        // Checked only when assertions are enabled; otherwise a null definition fails on first use
        // and is reported as an unexpected error.
        assert webServiceInvokerDefinition != null : "webServiceInvokerDefinition cannot be null";

        try {
            // A definition of another type throws ClassCastException here, which the last catch
            // reports as an unexpected error.
            RestWebServiceInvokerDefinition restDefinition = (RestWebServiceInvokerDefinition) webServiceInvokerDefinition;

            // The location URI may hold {name} variables that RestWebServiceInvoker later fills
            // from path fields.
            UriTemplate uriTemplate = new UriTemplate(restDefinition.getLocationURI());

            RestTemplate template = new RestTemplate();

            List<HttpMessageConverter<?>> messageConverters = template.getMessageConverters();
            // Only Jackson converters are changed; their media type list is replaced, not
            // extended, by the configured types, so JSON mapping applies to exactly those types.
            messageConverters.forEach(converter -> {
                if (converter instanceof MappingJackson2HttpMessageConverter) {
                    List<MediaType> mediaTypes = supportedContentTypes.stream().map(MediaType::valueOf).collect(Collectors.toList());
                    ((MappingJackson2HttpMessageConverter) converter).setSupportedMediaTypes(mediaTypes);
                }
            });

            // Sets the request factory, and with it authentication, timeouts and TLS, on the
            // template.
            handleRequestConfiguration(restDefinition, template);

            // Headers
            MultiValueMap<String, String> httpHeaders = webServiceInvokerDefinition.getHttpHeaders();

            String requestFormat = restDefinition.getRequestFormat();
            if (requestFormat != null) {
                // put replaces any configured values, so the request and response formats override
                // headers of the same name from the definition.
                httpHeaders.put(CONTENT_TYPE, Collections.singletonList(requestFormat));
            }

            String responseFormat = restDefinition.getResponseFormat();
            if (responseFormat != null) {
                httpHeaders.put(ACCEPT, Collections.singletonList(responseFormat));
            }

            // With no headers no interceptor is installed; otherwise setInterceptors replaces the
            // template's list with this single interceptor.
            if (httpHeaders != null && httpHeaders.size() > 0) {
                HeaderClientHttpRequestInterceptor interceptor = new HeaderClientHttpRequestInterceptor(httpHeaders);
                template.setInterceptors(Collections.singletonList(interceptor));
            }

            // Input parser
            Mapper requestMapper = restDefinition.getRequestMapper();
            // If the definition has no request mapper, the invoker builds no request body.
            DataNodeParser<DataMap> inputParser = inputParserFactory.create(requestMapper);

            // Output mapper
            DataNodeParser responseParser = restDefinition.getResponseParser();
            // Likewise a null response parser makes the invoker return one empty row per call
            // instead of mapped output.
            Mapper<List<DataMap>> outputMapper = outputMapperFactory.create(responseParser);

            // Stage interface
            StageInterface stageInterface = stageInterfaceFactory.create(webServiceInvokerDefinition,
                    Collections.singletonList(inputParser),
                    outputMapper);

            // The response format is passed separately so the invoker can choose the Java type the
            // reply body is read into.
            return new RestWebServiceInvoker(webServiceInvokerDefinition,
                    restDefinition.getResponseFormat(),
                    inputParser,
                    requestMapper,
                    responseParser,
                    outputMapper,
                    stageInterface,
                    restDefinition.getMethod(),
                    uriTemplate,
                    template,
                    logManager);
        } catch (MalformedURLException e) {
            // Raised when the location URI cannot be parsed as a URL for basic authentication; the
            // URI is attached under the url key for the message.
            throw new ExternalWSRuntimeException(
                    e,
                    "pb.external.webservices.server.malformedUrl",
                    Collections.singletonMap(URL, webServiceInvokerDefinition.getLocationURI()));
        } catch (Exception e) {
            // Every other failure, including the unsupported security error thrown below and an
            // invalid media type, is reported under the unexpected error key with only its
            // message.
            throw new ExternalWSRuntimeException(e, "pb.server.error.unexpectedError", Collections.singletonMap("error", e.getMessage()));
        }
    }

    /**
     * Chooses the request factory from the security definition, applies the timeout, and gives it
     * an HTTP client built on the JVM's default SSL context.
     */
    private void handleRequestConfiguration(RestWebServiceInvokerDefinition restDefinition, RestTemplate template) throws
            MalformedURLException,
            ExternalWSRuntimeException,
            KeyStoreException,
            NoSuchAlgorithmException,
            KeyManagementException {
        SecurityDefinition securityDefinition = restDefinition.getSecurity();
        HttpComponentsClientHttpRequestFactory requestFactory;
        if (securityDefinition instanceof BasicAuthenticationSecurityDefinition) {
            BasicAuthenticationSecurityDefinition basicSecurityDefinition = (BasicAuthenticationSecurityDefinition) securityDefinition;

            URL url = new URL(restDefinition.getLocationURI());
            // Credentials are bound to the host, port and scheme of the location URI; URL.getPort
            // gives -1 for a URI with no explicit port.
            requestFactory = new BasicAuthHttpComponentsClientHttpRequestFactory(url.getHost(),
                    url.getPort(),
                    basicSecurityDefinition.getUsername(),
                    basicSecurityDefinition.getPassword(),
                    url.getProtocol());
        } else if (securityDefinition instanceof NullSecurityDefinition) {
            logger.debug("Using no security");
            requestFactory = new HttpComponentsClientHttpRequestFactory();
        } else {
            // Only basic and no-security definitions are supported; other types are rejected, with
            // the type name in both the message and the parameter map.
            throw new ExternalWSRuntimeException(
                    "Unsupported security type for REST web service: " + securityDefinition.getType(),
                    "pb.external.webservices.server.unsupportedSecurityType",
                    Collections.singletonMap(TYPE, securityDefinition.getType()));
        }

        // The timeout is read as seconds and applied in milliseconds to connect, read and
        // pool-lease waits; e.g. 30 becomes 30000 ms.
        int timeout = (int) restDefinition.getTimeout() * 1000;
        requestFactory.setConnectTimeout(timeout);
        requestFactory.setReadTimeout(timeout);
        requestFactory.setConnectionRequestTimeout(timeout);

        // Certificates are checked with the JVM's default SSL context and default hostname
        // verifier.
        SSLContext sslContext = SSLContext.getDefault();
        // useSystemProperties lets standard JVM proxy and TLS properties apply; the pool registers
        // a plain socket factory for http and a verifying SSL factory for https, so only those two
        // schemes can be connected.
        HttpClient httpClient = HttpClientBuilder.create()
                .useSystemProperties()
                .setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
                .setSSLContext(sslContext)
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.INSTANCE)
                                .register("https", new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
                                .build()
                ))
                .build();
        // The template sends every request through this factory and its client.
        requestFactory.setHttpClient(httpClient);
        template.setRequestFactory(requestFactory);
    }

}
