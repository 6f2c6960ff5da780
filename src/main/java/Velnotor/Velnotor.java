/*
 * Parses the command line with Apache Commons CLI and checks the required options. It then copies
 * the values into an InputArgs and hands it to one of four runs: a CI job, the all-commits
 * analysis, the optimized all-commits analysis, or a single-folder analysis. main calls
 * System.exit only on a nonzero code, so run itself never ends the JVM.
 */
package Velnotor;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The start: reads the options and runs one folder, every commit of a repository, or a CI job.
 */
public class Velnotor {

    public static void main(String[] args) {
        int exitCode = run(args);
        if (exitCode != 0)
            System.exit(exitCode);
    }

    /**
     * Returns 1 after printing the usage when an option is missing or wrong, else 0.
     */
    static int run(String[] args) {
        Options options = new Options();
        options.addOption("i", "input", true, "folder to analyse; required but with -ci");
        options.addOption("o", "output", true, "output folder; required");
        options.addOption("x", "xml", false, "one XML file instead of the CSV files");
        options.addOption("d", "debug", false, "also write the model to debug.log");
        options.addOption("ac", "allcommits", false, "analyse every commit of the chosen branches");
        options.addOption("aco", "allcommitsoptimized", false, "the same, one model per branch updated commit by commit");
        options.addOption("b", "branch", true, "only this branch; default every local branch");
        options.addOption("fc", "fromcommit", true, "first commit to analyse");
        options.addOption("tc", "tocommit", true, "last commit to analyse");
        options.addOption("t", "temp", true, "folder of the temporary copy of the repository");
        options.addOption("sp", "subproject", true, "analyse only this subfolder of the input");
        // A flag with no argument; its presence alone switches to CI mode and relaxes the -i
        // requirement.
        options.addOption(Option.builder("ci").desc("CI analysis").build());
        options.addOption("r", "repository", true, "with -ci: OWNER/PATH of the repository");
        options.addOption(Option.builder("pat").hasArg().desc("with -ci: access token").build());
        options.addOption(Option.builder("host").hasArg().desc("with -ci: git host; default github.com").build());
        options.addOption("k", "key", true, "with -ci: licence key");

        CommandLine cmd;
        try {
            cmd = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            return printUsage(options);
        }
        boolean isCI = cmd.hasOption("ci");
        // Three ways to fail: no -o, neither -ci nor -i, or -ci with an -r that has no slash, e.g.
        // -r acme fails while -r acme/tools passes. The empty default keeps contains from being
        // called on null.
        if (!cmd.hasOption("o") || !(isCI || cmd.hasOption("i")) || (isCI && !cmd.getOptionValue("r", "").contains("/")))
            return printUsage(options);

        InputArgs argsObj = new InputArgs();
        argsObj.outputFolder = cmd.getOptionValue("o");
        argsObj.xmlFormat = cmd.hasOption("x");
        argsObj.debug = cmd.hasOption("d");
        argsObj.branchName = cmd.getOptionValue("b");
        argsObj.fromCommit = cmd.getOptionValue("fc");
        argsObj.toCommit = cmd.getOptionValue("tc");
        // Defaults to the JVM's java.io.tmpdir folder.
        argsObj.tempLocation = cmd.getOptionValue("t", System.getProperty("java.io.tmpdir"));
        argsObj.subproject = cmd.getOptionValue("sp", "");

        if (isCI) {
            String repository = cmd.getOptionValue("r");
            // The first slash splits owner from path and the last slash starts the name, e.g. -r
            // org/group/app gives owner org, path group/app and name app.
            int slash = repository.indexOf('/');
            argsObj.repoOwner = repository.substring(0, slash);
            argsObj.repositoryPath = repository.substring(slash + 1);
            argsObj.repositoryName = repository.substring(repository.lastIndexOf('/') + 1);
            argsObj.PAT = cmd.getOptionValue("pat");
            argsObj.hostname = cmd.getOptionValue("host", "github.com");
            argsObj.licenseKey = cmd.getOptionValue("k");
            // In CI mode -i is ignored, so originalSourceFolder and currentSourceFolder are still
            // null when AnalyzeCI starts.
            new AnalyzeCI(argsObj).execute();
            return 0;
        }

        argsObj.originalSourceFolder = cmd.getOptionValue("i");
        // The current folder starts out as the input folder itself.
        argsObj.setInputOutputFolders(argsObj.originalSourceFolder, argsObj.outputFolder);
        // -ac is tested before -aco, so when both are given only -ac runs.
        if (cmd.hasOption("ac"))
            Analysis.analyzeMultiCommit(argsObj);
        else if (cmd.hasOption("aco"))
            Analysis.analyzeMultiCommitOptimized(argsObj);
        else
            Analysis.analyze(argsObj);
        // Reached only when the analysis returns; an exception it throws passes out through main
        // uncaught.
        return 0;
    }

    private static int printUsage(Options options) {
        // printHelp writes to standard output, like the parse error printed above.
        new HelpFormatter().printHelp("java -jar velnotor.jar -i DIR -o DIR [options]", options);
        return 1;
    }
}
