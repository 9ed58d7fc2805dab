/*
 * Performs the HTTP exchange for a REST-configured stage through a Spring RestTemplate. The
 * constructor fixes the HTTP method, URI template, path and query field lists and the Java type
 * the reply body is read into. doInvoke then builds the concrete URI from the input row and issues
 * the GET, POST, PUT or DELETE call. Errors from URI building or the HTTP client are converted
 * into WebServiceInvocationException.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.api.PathField;
import com.pb.spectrum.platform.stages.externalws.api.RestWebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvocationException;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.WebServiceInvocationManager;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.impl.WebServiceInvokerImpl;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

public class RestWebServiceInvoker extends WebServiceInvokerImpl<Object, Object> {

    private static final Logger logger = LoggerFactory.getLogger(RestWebServiceInvoker.class);

    public static final String APPLICATION_JSON_TYPE = "application/json";
    public static final String APPLICATION_XML_TYPE = "application/xml";
    public static final String TEXT_PLAIN_TYPE = "text/plain";
    public static final String WILDCARD_TYPE = "*/*";

    private HttpMethod method;
    private UriTemplate uriTemplate;
    private List<PathField> pathParameters;
    private List<PathField> queryParameters;
    private RestTemplate template;

    /**
     * Class handed to RestTemplate so its message converters read the reply body into that type.
     */
    private Class<? extends Object> responseType;

    // Response body type to request for each response format
    private Map<String, Class<?>> responseTypes;

    RestWebServiceInvoker(WebServiceInvokerDefinition definition,
                          String responseFormat,
                          DataNodeParser<DataMap> inputParser,
                          Mapper<Object> requestMapper,
                          DataNodeParser<Object> responseParser,
                          Mapper<List<DataMap>> outputMapper,
                          StageInterface stageInterface,
                          HttpMethod method,
                          UriTemplate uriTemplate,
                          RestTemplate template,
                          WebServiceInvocationManager logManager) {

        super(definition,
                inputParser,
                requestMapper,
                responseParser,
                outputMapper,
                stageInterface,
                logManager);

        // The cast throws unless the definition is a REST definition; only the path and query
        // field lists are taken from it.
        RestWebServiceInvokerDefinition restWebServiceInvokerDefinition = (RestWebServiceInvokerDefinition) definition;
        this.method = method;
        this.uriTemplate = uriTemplate;
        this.pathParameters = restWebServiceInvokerDefinition.getPathParameters();
        this.queryParameters = restWebServiceInvokerDefinition.getQueryParameters();
        this.template = template;

        this.responseTypes = new HashMap<>();
        responseTypes.put(APPLICATION_JSON_TYPE, JsonNode.class);
        responseTypes.put(APPLICATION_XML_TYPE, DOMSource.class);
        responseTypes.put(TEXT_PLAIN_TYPE, String.class);

        // Must follow the map fill above, since getType looks the format up there.
        this.responseType = getType(responseFormat);
    }

    // Unknown formats are read as plain strings
    private Class<?> getType(String format) {
        Class<?> type = responseTypes.get(format);
        return type != null ? type : String.class;
    }

    public RestTemplate getTemplate() {
        return template;
    }

    @Override
    public void init() {
        logger.debug("Initializing soap web service invoker");
    }

    @Override
    protected Object doInvoke(Map parameters, Object request) throws WebServiceInvocationException {
        logger.debug("Invoking REST web service");

        try {
            URI uri = buildURI(parameters);
            switch (method) {
                case GET:
                    // GET and POST return the body converted to responseType; POST sends the
                    // mapped request document as the body.
                    ResponseEntity response = this.template.getForEntity(uri, responseType);
                    return response.getBody();
                case POST:
                    response = this.template.postForEntity(uri, request, responseType);
                    return response.getBody();
                case PUT:
                    // PUT and DELETE return no body, so the base class continues with a null
                    // response document.
                    this.template.put(uri, request);
                    return null;
                case DELETE:
                    this.template.delete(uri);
                    return null;
                default:
                    break;
            }
        } catch (HttpClientErrorException e) {
            // 4xx replies reported by RestTemplate are wrapped whole, keeping the original
            // exception.
            throw new WebServiceInvocationException(e);
        } catch (WebServiceInvocationException e) {
            // Passes the missing required path field error from buildURI through unchanged.
            throw e;
        } catch (Exception e) {
            // Anything else, such as a 5xx reply or an unreachable host, is reported with only its
            // message and the code "F".
            throw new WebServiceInvocationException(e.getMessage(), "F", "Failed");
        }
        // Reached only for a method outside the four cases above, where the switch breaks.
        throw new WebServiceInvocationException("Unsupported HTTP method: " + method, "F", "Failed");
    }

    /**
     * Path fields are looked up in the input row by input name and bound to template variables by
     * field name; e.g. a template ending "/orders/{id}" with a field named id, input name OrderId,
     * and row OrderId=42 expands to ".../orders/42". A missing value takes the field's default or,
     * with no default, throws. With a null row the template text is used unexpanded. Query
     * parameters are appended afterwards.
     */
    private URI buildURI(Map parameters) throws URISyntaxException, UnsupportedEncodingException, WebServiceInvocationException {
        URI uri;
        if (parameters != null) {
            Map<String, Object> mappedParameters = new HashMap<>();
            if (this.pathParameters != null && this.pathParameters.size() > 0) {
                for (PathField pathField : pathParameters) {
                    Object value = parameters.get(pathField.getInputName());
                    if (value == null) {
                        if (!pathField.isHasDefault()) {
                            throw new WebServiceInvocationException(
                                    "Required field is not provided: " + pathField.getFieldName(),
                                    "F",
                                    "Required field not provided");
                        } else {
                            value = pathField.getDefaultValue();
                        }
                    }
                    mappedParameters.put(pathField.getFieldName(), value);
                }
            }
            uri = this.uriTemplate.expand(mappedParameters);
        } else {
            uri = new URI(this.uriTemplate.toString());
        }

        String queryString = buildQueryString(parameters);
        // Skipped when no query value was found, so the URI gets no trailing "?".
        if (!queryString.isEmpty()) {
            uri = new URI(uri.toString() + "?" + queryString);
        }
        return uri;
    }

    /**
     * Builds name=value pairs joined by "&", values URL-encoded as UTF-8 form data; a field with
     * no value and no default is left out rather than failing. E.g. fields q (input City) and
     * limit (default 10) with City="New York" give "q=New+York&limit=10".
     */
    private String buildQueryString(Map parameters) throws UnsupportedEncodingException {

        if (this.queryParameters == null || this.queryParameters.size() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (PathField queryParam : this.queryParameters) {

            Object value = parameters.get(queryParam.getInputName());
            if (value == null && queryParam.isHasDefault()) {
                value = queryParam.getDefaultValue();
            }

            if (value != null) {
                // The separator goes before every pair except the first one written, so skipped
                // fields leave no stray "&".
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(queryParam.getFieldName())
                        .append("=")
                        .append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
        }

        return builder.toString();
    }

}
