/*
 * Runs one named action from the command line against a REST service and returns its text result.
 * run registers string options and two switches with JSAP, builds the client from the parse
 * result, logs in, and dispatches on the action value to one of the request methods. Each query
 * method sends a request name and a query-string fragment through restRequest, reads the reply
 * with getValueExpandChildren, and passes it to standardFinish with a heading message and the
 * value of getString("encoding"). Logout sits in a finally block, so it runs after any action that
 * was reached, whether it succeeds or throws.
 */
package org.ellaria.bamboo.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;

import java.rmi.RemoteException;

import org.ellaria.common.cli.AbstractRestClient;

public class BambooLegacyClient extends AbstractRestClient {

    /**
     * Keeps jsap and jsapResult in the inherited fields; verbose and debug are registered as
     * switches in run, so getBoolean gives false when the flag is absent.
     */
    public BambooLegacyClient(final JSAP jsap, final JSAPResult jsapResult) {
        this.jsap = jsap;
        this.jsapResult = jsapResult;

        setVerbose(jsapResult.getBoolean("verbose"));
        setDebug(jsapResult.getBoolean("debug"));
    }

    protected String getService() {
        return getDefaultServiceExtension();
    }

    @Override
    protected void serviceLogin() throws ClientException, RemoteRestException {

        super.serviceLogin();
    }

    @Override
    protected void serviceLogout() throws RemoteRestException {

        super.serviceLogout();
    }

    protected String getDefaultServiceExtension() {
        return "/api/rest/";
    }


    /**
     * Sends listBuildNames with no extra parameters; the other query methods follow the same
     * request, read and format sequence and differ only in request name, parameters and message.
     */
    public String getBuildList() throws ClientException, RemoteException, RemoteRestException {

        final String request = "listBuildNames";

        final String message = "List of builds";

        restRequest(request, "");

        final String result = getValueExpandChildren("");

        return standardFinish(message, result, getString("encoding"));
    }

    public String getProjectList() throws ClientException, RemoteException, RemoteRestException {

        final String request = "listProjectNames";

        final String message = "List of projects";

        restRequest(request, "");

        final String result = getValueExpandChildren("");

        return standardFinish(message, result, getString("encoding"));
    }

    public String getProject() throws ClientException, RemoteException, RemoteRestException {

        // The key is upper-cased before use, so --project abc yields the parameter fragment
        // "&projectKey=ABC".
        final String project = getRequiredString("project").toUpperCase();

        final String request = "getProjectDetails";

        final String message = "Details for project " + project;

        final String parameters = "&projectKey=" + project;

        restRequest(request, parameters);

        final String result = getValueExpandChildren("");

        return standardFinish(message, result, getString("encoding"));
    }

    public String getLatestUserBuilds() throws ClientException, RemoteException, RemoteRestException {

        final String request = "getLatestUserBuilds";

        final String message = "List latest user builds";

        restRequest(request, "");

        final String result = getValueExpandChildren("");

        return standardFinish(message, result, getString("encoding"));
    }

    public String getLatestBuildResults() throws ClientException, RemoteException,
        RemoteRestException {

        final String buildOrProject;

        final String request;

        // The build option is checked first, so if both build and project are given, the project
        // value is ignored.
        if (jsapResult.userSpecified("build")) { // get results by specific build

            buildOrProject = "build";
            request = "getLatestBuildResults";

        } else if (jsapResult.userSpecified("project")) { // .. or get results for a specific project

            buildOrProject = "project";
            request = "getLatestBuildResultsForProject";

        } else { // build or project required

            throw new ClientException("Either the build or project parameters must be specified.");
        }

        // buildOrProject doubles as the option name and the key prefix: --build plan-x gives
        // "&buildKey=PLAN-X" and request getLatestBuildResults.
        final String keyString = getRequiredString(buildOrProject).toUpperCase();

        final String message = "List latest build results for " + buildOrProject + " " + keyString;

        final String parameters = "&" + buildOrProject + "Key=" + keyString;

        restRequest(request, parameters);

        final String result = getValueExpandChildren("");

        return standardFinish(message, result, getString("encoding"));
    }

    public String triggerBuild() throws ClientException, RemoteException, RemoteRestException {

        final String buildId = getRequiredString("build").toUpperCase();

        final String request = "updateAndBuild";

        final String parameters = "&buildKey=" + buildId;

        restRequest(request, parameters);

        // The server reply is not read here; the returned text is built locally from the key.
        return "Build " + buildId + " will be triggered if there were source changes.";
    }

    public String executeBuild() throws ClientException, RemoteException, RemoteRestException {

        final String buildId = getRequiredString("build").toUpperCase();

        final String request = "executeBuild";

        final String parameters = "&buildKey=" + buildId;

        restRequest(request, parameters);

        return "Build " + buildId + " submitted.";
    }

    /**
     * Prints the action's result, or on any exception prints only its message to standard error
     * and exits with status 1.
     */
    public static void main(final String[] args) {
        try {
            System.out.println(run(args));
        } catch (final Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    public static String run(final String[] args) throws Exception {

        final JSAP jsap = new JSAP();

        // Registers six flagged options, each with a long flag equal to its name, such as
        // --server.
        for (final String name : "action server user password project build".split(" ")) {
            jsap.registerParameter(new FlaggedOption(name).setLongFlag(name));
        }
        jsap.registerParameter(new Switch("verbose").setLongFlag("verbose"));
        jsap.registerParameter(new Switch("debug").setLongFlag("debug"));

        final JSAPResult jsapResult = jsap.parse(args);

        // Only the first parse error message is reported.
        if (!jsapResult.success()) {
            throw new ClientException("" + jsapResult.getErrorMessageIterator().next());
        }

        final BambooLegacyClient client = new BambooLegacyClient(jsap, jsapResult);

        // Login happens before the try, so if it throws, serviceLogout is not called.
        client.serviceLogin();

        try {
            // An unrecognised action throws ClientException, and the finally block still logs out.
            return switch (client.getRequiredString("action")) {
                case "getBuildList" -> client.getBuildList();
                case "getProjectList" -> client.getProjectList();
                case "getProject" -> client.getProject();
                case "getLatestUserBuilds" -> client.getLatestUserBuilds();
                case "getLatestBuildResults" -> client.getLatestBuildResults();
                case "triggerBuild" -> client.triggerBuild();
                case "executeBuild" -> client.executeBuild();
                default -> throw new ClientException("Unknown action");
            };
        } finally {
            client.serviceLogout();
        }
    }

}
