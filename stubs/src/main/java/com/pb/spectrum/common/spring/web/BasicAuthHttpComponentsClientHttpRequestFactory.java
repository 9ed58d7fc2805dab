// Stand-in for the host platform that loads this module: sends HTTP basic authentication to one host.
package com.pb.spectrum.common.spring.web;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * The credentials live in the context of each request, so they survive a replaced HTTP client.
 */
public class BasicAuthHttpComponentsClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {
	private final HttpHost host;
	private final UsernamePasswordCredentials credentials;

	public BasicAuthHttpComponentsClientHttpRequestFactory(String host, int port, String username, String password, String protocol) {
		this.host = new HttpHost(host, port, protocol);
		this.credentials = new UsernamePasswordCredentials(username, password);
	}

	@Override
	protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(host), credentials);
		BasicAuthCache authCache = new BasicAuthCache();
		authCache.put(host, new BasicScheme());
		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);
		return context;
	}
}
