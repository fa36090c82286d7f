/*
 * Immutable value object for one HTTP cookie: a name and value plus the domain, path, max age,
 * HttpOnly, Secure, comment and version attributes. Every constructor sets every field; the
 * shorter ones leave comment, domain and path null, both flags false, version 0 and max age -1.
 */
package ru.drarilix.jetty.http;

public class HttpCookie {
    private final String comment;
    private final String domain;
    private final boolean httpOnly;
    /**
     * -1 is the default set by the shorter constructors; any other value is stored as given, with
     * no range check.
     */
    private final int maxAge;
    private final String name;
    private final String path;
    private final boolean secure;
    private final String value;
    private final int version;

    /**
     * Name and value only; neither is validated, and null is stored as given.
     */
    public HttpCookie(String name, String value) {
        this.comment = null;
        this.domain = null;
        this.httpOnly = false;
        this.maxAge = -1;
        this.name = name;
        this.path = null;
        this.secure = false;
        this.value = value;
        this.version = 0;
    }

    /**
     * Adds domain and path; max age stays -1.
     */
    public HttpCookie(String name, String value, String domain, String path) {
        this.comment = null;
        this.domain = domain;
        this.httpOnly = false;
        this.maxAge = -1;
        this.name = name;
        this.path = path;
        this.secure = false;
        this.value = value;
        this.version = 0;
    }

    /**
     * Sets only the lifetime; domain and path stay null.
     */
    public HttpCookie(String name, String value, int maxAge) {
        this.comment = null;
        this.domain = null;
        this.httpOnly = false;
        this.maxAge = maxAge;
        this.name = name;
        this.path = null;
        this.secure = false;
        this.value = value;
        this.version = 0;
    }

    /**
     * Sets all attributes except comment and version.
     */
    public HttpCookie(String name, String value, String domain, String path, int maxAge, boolean httpOnly, boolean secure) {
        this.comment = null;
        this.domain = domain;
        this.httpOnly = httpOnly;
        this.maxAge = maxAge;
        this.name = name;
        this.path = path;
        this.secure = secure;
        this.value = value;
        this.version = 0;
    }

    /**
     * Sets every attribute, including version, which the other constructors fix at 0.
     */
    public HttpCookie(String name, String value, String domain, String path, int maxAge, boolean httpOnly, boolean secure, String comment, int version) {
        this.comment = comment;
        this.domain = domain;
        this.httpOnly = httpOnly;
        this.maxAge = maxAge;
        this.name = name;
        this.path = path;
        this.secure = secure;
        this.value = value;
        this.version = version;
    }

    public String getComment() {
        return this.comment;
    }

    public String getDomain() {
        return this.domain;
    }

    public int getMaxAge() {
        return this.maxAge;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public String getValue() {
        return this.value;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean isHttpOnly() {
        return this.httpOnly;
    }

    public boolean isSecure() {
        return this.secure;
    }
}
