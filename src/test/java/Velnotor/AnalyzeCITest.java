/*
 * Tests the CI path end to end and the fallback licence. A local HTTP server records each request
 * and refuses license paths. A bare Git repository is reached through a URL rewrite, and the
 * program runs in a child process with a fake mvn first on the path. The second test calls the
 * licence and telemetry code directly, showing that nothing is posted without the server property
 * and that a refused licence gives COMMUNITY.
 */
package Velnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Velnotor.licensing.License;
import Velnotor.licensing.LicenseType;
import Velnotor.utils.Telemetry;
import Velnotor.utils.TelemetryMsgType;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzeCITest {

    /**
     * A CopyOnWriteArrayList, since the server's handler threads add while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Like the stand-in server: refuses every licence and keeps each telemetry line. */
    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the tests read it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 403 for any path under /license/, 200 otherwise; -1 means the response has no body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/license/") ? 403 : 200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        // Clearing the property keeps the next test's first calls from reaching any server,
        // whatever order the tests run in.
        System.clearProperty("velnotor.server");
    }

    @Test
    void cloneAndAnalyseARepositoryThroughTheStart(@TempDir Path tmp) throws Exception {
        Path work = Files.createDirectories(tmp.resolve("work"));
        try (Git git = Git.init().setDirectory(tmp.resolve("src").toFile()).call()) {
            Projects.write(tmp.resolve("src"), "package demo;\npublic class App { public static int count; public int run() { return 42; } }");
            Files.writeString(tmp.resolve("src/pom.xml"), "<project/>");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
        }
        // The bare clone sits under host/owner/repo, matching the owner/repo given with -r.
        Git.cloneRepository().setBare(true).setURI(tmp.resolve("src").toUri().toString())
                .setDirectory(tmp.resolve("host/owner/repo").toFile()).call().close();

        // Runs in a child process with the same java and class path, so the real main method and
        // its exit code are what is tested.
        ProcessBuilder builder = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "-Dvelnotor.server=http://127.0.0.1:" + server.getAddress().getPort(),
                "Velnotor.Velnotor", "-ci", "-r", "owner/repo", "-pat", "t", "-host", "git.test", "-k", "KEY", "-o", "out");
        builder.environment().put("GIT_CONFIG_COUNT", "1");
        builder.environment().put("GIT_CONFIG_KEY_0", "url." + tmp.resolve("host") + "/.insteadOf");
        builder.environment().put("GIT_CONFIG_VALUE_0", "https://t@git.test/");
        // A compiler that writes far more errors than a pipe holds.
        Path mvn = Files.writeString(Files.createDirectories(tmp.resolve("bin")).resolve("mvn"),
                "#!/bin/sh\nseq 1 30000 | sed 's/^/[ERROR] cannot find symbol /' >&2\necho BUILD FAILURE\n");
        mvn.toFile().setExecutable(true);
        // Prepending the bin folder makes the script the first mvn found.
        builder.environment().put("PATH", mvn.getParent() + File.pathSeparator + System.getenv("PATH"));
        // Merged output goes to a file, so only the program's own handling of mvn's output can
        // stall; the 60-second wait turns such a stall into a failure instead of a hang.
        Process process = builder.directory(work.toFile()).redirectErrorStream(true).redirectOutput(tmp.resolve("log").toFile()).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // Ends a child that overran the wait, and has no effect on one that already exited.
        process.destroyForcibly();
        String log = Files.readString(tmp.resolve("log"));

        assertTrue(ended, log);
        // Exit code 0 although the build failed, so a failed compile does not stop the analysis.
        assertEquals(0, process.exitValue(), log);
        assertTrue(log.contains("BUILD FAILURE"), log);
        assertTrue(log.contains("Enforced license type: COMMUNITY"), log);
        // App must appear with the project name DJ_owner_repo, taken from the owner and
        // repository.
        assertTrue(Projects.columns(work.resolve("out"), "TypeMetrics.csv", 0, 2).contains("DJ_owner_repo:App"), log);
        assertTrue(requests.contains("/license/register key=KEY&owner=owner"), requests.toString());
        assertTrue(requests.contains("/license/validate key=KEY&owner=owner"), requests.toString());
        assertTrue(requests.contains("/telemetry Info: Enforced license type: COMMUNITY"), requests.toString());
        // The Magic Number comes from return 42, and the Deficient Encapsulation from App's public
        // static field.
        assertTrue(requests.contains("/telemetry Implementation smell: Magic Number"), requests.toString());
        assertTrue(requests.contains("/telemetry Design smell: Deficient Encapsulation"), requests.toString());
    }

    @Test
    void refusedOrMissingServerGivesTheCommunityLicence() {
        // Without the property no request is made, and validateCI still returns COMMUNITY.
        assertEquals(LicenseType.COMMUNITY, License.validateCI("KEY", "owner"));
        Telemetry.sendMessage(TelemetryMsgType.Info, "not sent");
        assertTrue(requests.isEmpty());

        System.setProperty("velnotor.server", "http://127.0.0.1:" + server.getAddress().getPort());
        assertEquals(LicenseType.COMMUNITY, License.validateCI("KEY", "owner"));
        Telemetry.sendMessage(TelemetryMsgType.Exception, "sent");
        // Only validate is called here, not register, and the list holds exactly these two
        // requests in order.
        assertEquals(List.of("/license/validate key=KEY&owner=owner", "/telemetry Exception: sent"), requests);
    }
}
