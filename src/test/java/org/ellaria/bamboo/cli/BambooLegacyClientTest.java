/*
 * Starts a Python stub server on a free port, with a user, a password and key=name pairs. Each
 * client action then runs against it. The test checks the formatted output, that a missing
 * required option is rejected and that a wrong password surfaces the server's error message.
 */
package org.ellaria.bamboo.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BambooLegacyClientTest {

    /**
     * Shared option prefix ending in "--action ", so each call only supplies the action and its
     * extra options.
     */
    private String options;

    private String run(final String arguments) throws Exception {
        // Splitting on single spaces means no argument may contain a space.
        return BambooLegacyClient.run((options + arguments).split(" "));
    }

    @Test
    public void runsEachAction() throws Exception {
        final Process server = new ProcessBuilder("python3", "stubs/bamboo_server.py", "0", "ann",
            "pw", "D=Docs", "D-P=PDF").start();

        try {
            // The stub prints its chosen port as its first output line, and the test blocks until
            // that line arrives.
            options = "--server http://127.0.0.1:" + server.inputReader().readLine()
                + " --user ann --password pw --action ";

            final String docs = "\nproject\n  name: Docs\n  key: D";

            assertEquals("List of builds\nbuild\n  name: PDF\n  key: D-P", run("getBuildList"));
            assertEquals("List of projects" + docs, run("getProjectList"));
            // The project key is passed in lowercase, and the output is expected to show it in
            // uppercase.
            assertEquals("Details for project D" + docs, run("getProject --project d"));

            run("executeBuild --build d-p");
            run("triggerBuild --build d-p");

            final String results = "\nbuild\n  buildKey: D-P\n  buildNumber: 2\n"
                + "  buildState: Successful";

            assertEquals("List latest user builds" + results, run("getLatestUserBuilds"));
            assertEquals("List latest build results for build D-P" + results,
                run("getLatestBuildResults --build d-p --project d"));
            assertEquals("List latest build results for project D" + results,
                run("getLatestBuildResults --project d"));

            // Without a build or a project, the client must refuse before any output is checked.
            assertThrows(BambooLegacyClient.ClientException.class,
                () -> run("getLatestBuildResults"));
            assertThrows(BambooLegacyClient.ClientException.class, () -> run("executeBuild"));

            // Swapping the password makes login fail, so the message must come from the server's
            // errors response.
            options = options.replace(" pw ", " no ");
            assertEquals("Invalid username or password.",
                assertThrows(Exception.class, () -> run("getBuildList")).getMessage());
        } finally {
            // Runs even when an assertion fails, so the stub process never outlives the test.
            server.destroy();
        }
    }
}
