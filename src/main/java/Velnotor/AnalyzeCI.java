/*
 * Analyzes a remote repository in a CI run. It registers and validates the license, clones the
 * repository into a folder named from owner and repository, and tries Maven and Gradle builds. It
 * then looks for compiled class folders and runs a single-snapshot Analysis on the clone. External
 * commands run through ProcessBuilder, with printResults relaying their output and waiting for
 * them; a clone that cannot start exits the JVM, while build problems are only logged.
 */
package Velnotor;

import Velnotor.licensing.License;
import Velnotor.licensing.LicenseType;
import Velnotor.utils.Logger;
import Velnotor.utils.TelemetryMsgType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class AnalyzeCI {

    private final InputArgs inputArgs;

    AnalyzeCI(InputArgs argsObj) {
        this.inputArgs = argsObj;
    }

    public void execute() {
        License.registerCI(this.inputArgs.getLicenseKey(), this.inputArgs.getRepoOwner());
        LicenseType licenseType = License.validateCI(this.inputArgs.getLicenseKey(), this.inputArgs.getRepoOwner());
        Logger.log("Enforced license type: " + licenseType, TelemetryMsgType.Info);

        // Relative to the working directory: owner o and repository r give DJ_o_r.
        String foldername = "DJ_"+this.inputArgs.getRepoOwner()+"_"+this.inputArgs.getRepositoryName();
        // Cloning the repository
        cloneRepository(foldername);

        // Runs after cloning, since the build files it checks for come from the clone.
        attemptToCompile(foldername);

        // Create folder
        new File(this.inputArgs.getOutputFolder()).mkdirs();
        this.inputArgs.setOriginalSourceFolder(foldername);
        this.inputArgs.setInputOutputFolders(foldername, this.inputArgs.getOutputFolder());

        // Identify compiled bytecodes
        String userDir = System.getProperty("user.dir");
        // Class folders are looked for under the clone, the working directory and its parent, each
        // as build/classes and target/classes.
        List<Path> classpath_options = List.of(
                Paths.get(userDir, foldername, "build", "classes").toAbsolutePath(),
                Paths.get(userDir, foldername, "target", "classes").toAbsolutePath(),

                Paths.get(userDir, "build", "classes").toAbsolutePath(),
                Paths.get(userDir, "target", "classes").toAbsolutePath(),

                Paths.get(userDir, "..", "build", "classes").toAbsolutePath(),
                Paths.get(userDir, "..", "target", "classes").toAbsolutePath());

        String classpaths = "";
        // Existing folders are joined with ';' in list order; if none exists, the working
        // directory is used.
        for (Path clspath : classpath_options) {
            if (Files.exists(clspath)) {
                if (classpaths.isEmpty())
                    classpaths = clspath.toString();
                else
                    classpaths = classpaths + ";" + clspath.toString();
            }
        }
        if (classpaths.isEmpty())
            classpaths = userDir;
        
        this.inputArgs.setClasspaths(classpaths);       
        Analysis.analyze(this.inputArgs);
    }

    private void attemptToCompile(String foldername) {
        // Maven is tried before Gradle, and both run when pom.xml and build.gradle both exist;
        // their failures do not stop the analysis.
        compileWithMaven(foldername);
        compileWithGradle(foldername);
    }

    private void compileWithGradle(String foldername) {
        Path path = Paths.get(foldername, "build.gradle");
        if (Files.exists(path)) {
            Logger.log("build.gradle found; attempting compilation...");
            // The project folder is appended to -p with no space.
            String[] command = {"gradle", "compileJava", "-p" + foldername};
            Logger.log(String.join(" ", command));
            try {
                Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                printResults(process);
            } catch (IOException e) {
                Logger.log("Exception occurred while compiling: " + e.getMessage(), TelemetryMsgType.Info);
            }
        }
    }

    private void compileWithMaven(String foldername) {
        Path path = Paths.get(foldername, "pom.xml");
        if (Files.exists(path)) {
            Logger.log("pom.xml found; attempting compilation...");
            // -T 1C uses one build thread per CPU core, and -DskipTests skips running tests.
            String[] command = {"mvn", "-T", "1C", "compile", "-DskipTests", "-f", path.toString()};
            Logger.log(String.join(" ", command));
            try {
                Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                printResults(process);
            } catch (IOException ex) {
                Logger.log("Exception occurred while compiling: " + ex.getMessage(), TelemetryMsgType.Info);
            }
        }
    }

    private void cloneRepository(String foldername) {
        // The target folder is created first; git clone accepts an existing empty directory.
        new File(foldername).mkdirs();
        // -- ends git's options, so the URL and folder are read as arguments; the access token
        // goes into the URL as its user part.
        String[] command = {"git", "clone", "--",
                "https://"+this.inputArgs.getPAT()+"@"+this.inputArgs.getHostname()+"/"+this.inputArgs.getRepoOwner()+"/"+this.inputArgs.getRepositoryPath(),
                foldername};
        Logger.log("Cloning the repo ... ");
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            printResults(process);
        } catch (IOException e) {
            Logger.log("Exception occurred while cloning the repository: " + e.getMessage(), TelemetryMsgType.Exception);
            // If git cannot be started, the run ends with status 1.
            System.exit(1);
        }
    }

    /**
     * Logs the process's stdout and blocks until the process ends. Its stderr goes to ours, so
     * that it can never fill a pipe; the exit code is not read here.
     */
    private static void printResults(Process process) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line = "";
            // Stdout is read to its end before waiting, so the process never blocks on a full
            // output pipe.
            while ((line = reader.readLine()) != null) {
                Logger.log(line);
            }
        }
        process.onExit().join();
    }

}
