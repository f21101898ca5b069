/*
 * Base for command-line clients of an XML-over-HTTP service. Subclasses parse options into
 * jsapResult, call serviceLogin to obtain a token, and issue restRequest calls that store the
 * parsed root element. They then read values back with getValueExpandChildren. Because the token
 * and the last response are shared instance state, calls must run in the order login, request,
 * read.
 */
package org.ellaria.common.cli;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;

import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractRestClient {

    public static class ClientException extends Exception {
        public ClientException(final String message) {
            super(message);
        }
    }

    public static class RemoteRestException extends Exception {
        public RemoteRestException(final String message) {
            super(message);
        }
    }

    protected JSAP jsap;
    protected JSAPResult jsapResult;

    private boolean verbose;
    private boolean debug;
    /**
     * Starts empty, so requests made before serviceLogin carry a blank auth parameter.
     */
    private String token = "";
    /**
     * Root element of the latest successful request, replaced by every restRequest call.
     */
    private Element response;

    /**
     * Path segment that goes between the server option and the action name when the URL is built.
     */
    protected abstract String getService();

    protected void setVerbose(final boolean verbose) {
        this.verbose = verbose;
    }

    protected void setDebug(final boolean debug) {
        this.debug = debug;
    }

    protected String getString(final String name) {
        return jsapResult.getString(name);
    }

    /**
     * A missing option fails with the full usage text, so the user sees every accepted option.
     */
    protected String getRequiredString(final String name) throws ClientException {
        final String value = getString(name);

        if (value == null) {
            throw new ClientException("Missing --" + name + ". Usage: " + jsap.getUsage());
        }
        return value;
    }

    protected void serviceLogin() throws ClientException, RemoteRestException {
        restRequest("login", "&username=" + URLEncoder.encode(getRequiredString("user"), UTF_8)
            + "&password=" + URLEncoder.encode(getRequiredString("password"), UTF_8));

        // Only the auth element's text is kept; the login response is then overwritten by the next
        // request.
        token = getValueExpandChildren("auth");
    }

    protected void serviceLogout() throws RemoteRestException {
        restRequest("logout", "");
    }

    /**
     * Parameters are appended verbatim after the auth value, so each one must start with "&" and
     * already be URL-encoded.
     */
    protected void restRequest(final String request, final String parameters)
        throws RemoteRestException {

        final String url = getString("server") + getService() + request + ".action?auth=" + token
            + parameters;

        if (verbose) {
            System.err.println(url);
        }

        try {
            response = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url)
                .getDocumentElement();
        } catch (final Exception e) {
            // Every parse or I/O failure is wrapped with the URL, so callers handle a single
            // exception type.
            throw new RemoteRestException(url + ": " + e);
        }

        if (debug) {
            System.err.println(expand(response, ""));
        }

        // A root named errors means the service rejected the call; its trimmed text becomes the
        // message.
        if (response.getTagName().equals("errors")) {
            throw new RemoteRestException(response.getTextContent().trim());
        }
    }

    /**
     * An empty name expands the whole response; the strip removes the leading newline produced by
     * nested elements.
     */
    protected String getValueExpandChildren(final String name) {
        return expand(name.isEmpty() ? response
            : (Element) response.getElementsByTagName(name).item(0), "").strip();
    }

    /**
     * A project element holding name Docs and key D becomes "\nproject\n  name: Docs\n  key: D",
     * with two more spaces of indent per level.
     */
    private static String expand(final Element element, final String indent) {
        String text = "";

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child) {
                final String value = expand(child, indent + "  ");

                // A nested value already begins with a newline, so no colon is added; a leaf value
                // follows "tag: ".
                text += "\n" + indent + child.getTagName()
                    + (value.startsWith("\n") ? value : ": " + value);
            }
        }
        // An element without child elements returns its own text instead.
        return text.isEmpty() ? element.getTextContent() : text;
    }

    protected String standardFinish(final String message, final String result,
        final String encoding) {
        return message + "\n" + result;
    }
}
