package com.beltetor.sdk.response;

/**
 * How the reward page ended, as GetJarPage.getResponse() gives it.
 */
public abstract class Response {
}
