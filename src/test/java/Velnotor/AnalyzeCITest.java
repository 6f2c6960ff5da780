package Velnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Velnotor.licensing.License;
import Velnotor.licensing.LicenseType;
import Velnotor.utils.Telemetry;
import Velnotor.utils.TelemetryMsgType;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzeCITest {

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Like the stand-in server: refuses every licence and keeps each telemetry line. */
    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/license/") ? 403 : 200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        System.clearProperty("velnotor.server");
    }

    @Test
    void cloneAndAnalyseARepositoryThroughTheStart(@TempDir Path tmp) throws Exception {
        Path work = Files.createDirectories(tmp.resolve("work"));
        try (Git git = Git.init().setDirectory(tmp.resolve("src").toFile()).call()) {
            Projects.write(tmp.resolve("src"), "package demo;\npublic class App { public static int count; public int run() { return 42; } }");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
        }
        Git.cloneRepository().setBare(true).setURI(tmp.resolve("src").toUri().toString())
                .setDirectory(tmp.resolve("host/owner/repo").toFile()).call().close();

        ProcessBuilder builder = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "-Dvelnotor.server=http://127.0.0.1:" + server.getAddress().getPort(),
                "Velnotor.Velnotor", "-ci", "-r", "owner/repo", "-pat", "t", "-host", "git.test", "-k", "KEY", "-o", "out");
        builder.environment().put("GIT_CONFIG_COUNT", "1");
        builder.environment().put("GIT_CONFIG_KEY_0", "url." + tmp.resolve("host") + "/.insteadOf");
        builder.environment().put("GIT_CONFIG_VALUE_0", "https://t@git.test/");
        Process process = builder.directory(work.toFile()).redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.waitFor(), log);
        assertTrue(log.contains("Enforced license type: COMMUNITY"), log);
        assertTrue(Projects.columns(work.resolve("out"), "TypeMetrics.csv", 0, 2).contains("DJ_owner_repo:App"), log);
        assertTrue(requests.contains("/license/register key=KEY&owner=owner"), requests.toString());
        assertTrue(requests.contains("/license/validate key=KEY&owner=owner"), requests.toString());
        assertTrue(requests.contains("/telemetry Info: Enforced license type: COMMUNITY"), requests.toString());
        assertTrue(requests.contains("/telemetry Implementation smell: Magic Number"), requests.toString());
        assertTrue(requests.contains("/telemetry Design smell: Deficient Encapsulation"), requests.toString());
    }

    @Test
    void refusedOrMissingServerGivesTheCommunityLicence() {
        assertEquals(LicenseType.COMMUNITY, License.validateCI("KEY", "owner"));
        Telemetry.sendMessage(TelemetryMsgType.Info, "not sent");
        assertTrue(requests.isEmpty());

        System.setProperty("velnotor.server", "http://127.0.0.1:" + server.getAddress().getPort());
        assertEquals(LicenseType.COMMUNITY, License.validateCI("KEY", "owner"));
        Telemetry.sendMessage(TelemetryMsgType.Exception, "sent");
        assertEquals(List.of("/license/validate key=KEY&owner=owner", "/telemetry Exception: sent"), requests);
    }
}
