/*
 * Retrofit method annotation for DELETE requests, taking the relative path as its value; hasBody =
 * true lets such a request send a body.
 */
package com.telnetec.obiwan.frameworks.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import retrofit.http.RestMethod;

/** DELETE request that carries a body. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@RestMethod(value = "DELETE", hasBody = true)
public @interface DELETE {
  String value();
}
