// Stand-in for the host platform that loads this module: sets the given headers on every REST request.
package com.pb.spectrum.common.spring.web;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.MultiValueMap;

public class HeaderClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {
	private final MultiValueMap<String, String> headers;

	public HeaderClientHttpRequestInterceptor(MultiValueMap<String, String> headers) {
		this.headers = headers;
	}

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
		request.getHeaders().putAll(headers);
		return execution.execute(request, body);
	}
}
