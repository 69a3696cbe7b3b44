/*
 * Wraps the rest of the filter chain and turns exceptions that escape it into an Error body with
 * an HTTP status. doFilter maps a ZalvotorAuthenticationException directly and sends any other
 * exception through translateException. sendErrorIfRequired then writes XML or JSON depending on
 * the Accept header. An IOException passes through untouched, and a chain that completes normally
 * leaves error null, so nothing is written.
 */
package com.zalvotor.auth.core.security;

import org.springframework.security.oauth2.common.DefaultThrowableAnalyzer;
import com.zalvotor.beans.common.Error;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXB;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.util.ThrowableAnalyzer;
import org.springframework.web.filter.GenericFilterBean;

public class ZalvotorExceptionTranslationFilter extends GenericFilterBean {
	private static final Logger LOGGER = LoggerFactory.getLogger(ZalvotorExceptionTranslationFilter.class);
	/**
	 * Splits an exception into its cause chain, so translateException can find an authentication
	 * or access failure wrapped inside another exception.
	 */
	private ThrowableAnalyzer throwableAnalyzer;
	private ObjectMapper objectMapper = new ObjectMapper();
	
	public ZalvotorExceptionTranslationFilter() {
		objectMapper.getSerializationConfig().disable(SerializationConfig.Feature.CLOSE_CLOSEABLE);
		throwableAnalyzer = new DefaultThrowableAnalyzer();
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;

		Error error = null;
		// This is the status for any exception that is not mapped to 401 or 403, such as codes
		// 40060 and 40400.
		int httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		
		try {
			chain.doFilter(request, response);
			LOGGER.debug("Chain processed normally");
		} catch (IOException ex) {
			LOGGER.error("Error while processing filter chain", ex);
			throw ex;
		} catch (ZalvotorAuthenticationException ex) {
			httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
			LOGGER.error("Authentication failed", ex);
			error = new Error();
			error.setCode(ex.getErrorCode());
			error.setDescription(ex.getMessage());
			error.setAdditionalInfo(ex.getAdditionalInfo());
		} catch (Exception ex) {
			LOGGER.error("Exception while processing request", ex);
			error = translateException(ex);
			if ("40010".equals(error.getCode())) {
				httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
			} else if ("40050".equals(error.getCode())) {
				httpStatus = HttpServletResponse.SC_FORBIDDEN;
			}
		}
		
		sendErrorIfRequired(request, response, error, httpStatus);
	}
	
	public Error translateException(Exception ex) {
		Error error;
		Throwable[] causeChain = throwableAnalyzer.determineCauseChain(ex);
		// The result is null when no AuthenticationException appears anywhere in the chain, and
		// the AccessDeniedException search then runs. For example, a ServletException wrapping an
		// AccessDeniedException yields code 40050 and, in doFilter, status 403.
		RuntimeException ase = (AuthenticationException) throwableAnalyzer.getFirstThrowableOfType(AuthenticationException.class, causeChain);
		if (ase == null) {
			ase = (AccessDeniedException) throwableAnalyzer.getFirstThrowableOfType(AccessDeniedException.class, causeChain);
		}
		if (ase != null) {
			error = new Error();
			error.setDescription(ase.getMessage());
			if (ase instanceof AuthenticationException) {
				error.setCode("40010");
			} else if (ase instanceof AccessDeniedException) {
				error.setCode("40050");
			}
		} else if (ex instanceof IllegalArgumentException) {
			error = new Error();
			error.setCode("40060");
			error.setDescription(ex.getMessage());
		}  else {
			error = new Error();
			error.setCode("40400");
			error.setDescription(ex.getMessage());
		}
		return error;
	}
	
	protected void sendErrorIfRequired(HttpServletRequest request, HttpServletResponse response, Error error, int httpStatus) throws IOException {
		if (error != null) {
			LOGGER.info("Error response to be sent [{}], HttpStatus: {}", error, httpStatus);
			// The header must equal application/xml exactly; any other value, including a list of
			// types, gets JSON.
			if (request != null && "application/xml".equals(request.getHeader("Accept"))) {
				response.setContentType("application/xml");
				response.setStatus(httpStatus);
				JAXB.marshal(error, response.getOutputStream());
			} else {
				JsonGenerator jsonGenerator = objectMapper.getJsonFactory().createJsonGenerator(response.getOutputStream());
				// The content type and status are set before the body is written, because they
				// cannot change once the response is committed.
				response.setContentType("application/json");
				response.setStatus(httpStatus);
				objectMapper.writeValue(jsonGenerator, error);
			}			
		}
	}	
}
