/*
 * Owns the whole model. It parses every .java file under the source folder into compilation units
 * grouped by package. It then runs a fixed phase order: package parse, sorting and the type-map
 * build, resolve, a second resolve pass, metrics, code smells and architecture smells. Finally it
 * summarises, exports and sends telemetry. The map from qualified name to SM_Type is rebuilt on
 * each run; findType and findMethod use it to turn JDT bindings into model objects, so resolving
 * must follow its build. analyze() is the full run, and analyzeMultiCommitOptimized() keeps the
 * existing packages and re-parses only the files whose types may be stale.
 */
package Velnotor.sourceModel;

import Velnotor.AnalysisSummary;
import Velnotor.InputArgs;
import Velnotor.smells.architectureSmells.ArchitectureSmellDetector;
import Velnotor.smells.models.ArchitectureSmell;
import Velnotor.utils.CSVUtils;
import Velnotor.utils.Logger;
import Velnotor.utils.XMLExporter;
import Velnotor.utils.models.Graph;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FileASTRequestor;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;

/**
 *  Represents the analysed project: its packages, graphs and architecture smells.
 */
public class SM_Project extends SM_SourceItem {

	private final InputArgs inputArgs;
	private final List<SM_Package> packageList = new ArrayList<>();
	/**
	 * Keyed by qualified names such as p.Outer.Inner, the same form findType builds from a
	 * binding.
	 */
	private final Map<String, SM_Type> typeMap = new HashMap<>();
	private final Graph dependencyGraph = new Graph();
	private final Graph hierarchyGraph = new Graph();
	/**
	 * Filled by detectArchitectureSmells; getArchitectureSmells returns null for a package that
	 * has no entry.
	 */
	private final Map<SM_Package, List<ArchitectureSmell>> archSmellMapping = new HashMap<>();
	/**
	 * Set to true by the incremental path; nothing in this class sets it back.
	 */
	public boolean isMultiCommitOptimizedAnalysis = false;

	public SM_Project(InputArgs inputArgs) {
		this.inputArgs = inputArgs;
		this.name = inputArgs.getProjectName();
	}

	public List<SM_Package> getPackageList() {
		return packageList;
	}

	public Graph getDependencyGraph() {
		return dependencyGraph;
	}

	public Graph getHierarchyGraph() {
		return hierarchyGraph;
	}

	public List<ArchitectureSmell> getArchitectureSmells(SM_Package pkg) {
		return archSmellMapping.get(pkg);
	}

	public void analyze() {
		parse();
		runAnalysisPhases();
	}

	/**
	 * Changed and deleted files, and the files of the types that name or extend their types, leave
	 * the model and come back parsed; the types that touched them are resolved again before the
	 * metrics and smells of every package are found anew.
	 */
	public void analyzeMultiCommitOptimized(List<String> changedFiles, String prevCommit, String curCommit) {
		isMultiCommitOptimizedAnalysis = true;
		// The LinkedHashSet keeps file order and drops repeats, so a file that is both changed and
		// has errors is reprocessed once.
		Set<String> obsoleteFiles = new LinkedHashSet<>(changedFiles);
		for (SM_Package pkg : packageList) {
			pkg.reset();
			// A unit with errors may name a type that a changed file now declares: it is parsed again.
			for (CU cu : pkg.getCompilationUnitList()) {
				// A file that no longer exists on disk is handled as deleted: its types are
				// removed and nothing is parsed back for it.
				if (!new File(cu.filepath).exists() || Arrays.stream(cu.compilationUnit.getProblems()).anyMatch(IProblem::isError))
					obsoleteFiles.add(cu.filepath);
			}
		}
		// The bindings of a type that names or extends a type of such a file describe the old file.
		List<String> neighbourFiles = new ArrayList<>();
		for (SM_Package pkg : packageList) {
			for (SM_Type type : pkg.getTypeList()) {
				// Neighbours are tested against the set before any neighbour is added, so only
				// direct neighbours are pulled in, not their own neighbours.
				if (Stream.concat(type.getReferencedTypeList().stream(), type.getSuperTypes().stream())
						.anyMatch(other -> obsoleteFiles.contains(other.getFilePath())))
					neighbourFiles.add(type.getFilePath());
			}
		}
		obsoleteFiles.addAll(neighbourFiles);
		// Each obsolete file is handed to every package, because types anywhere in the project may
		// be linked to its types.
		for (String file : obsoleteFiles) {
			for (SM_Package pkg : packageList) {
				pkg.removeObsoleteObjects(file);
				pkg.removeCompilationUnit(file);
			}
		}
		// Packages left without units are dropped; createCompilationUnits makes a fresh package if
		// a re-parsed file still declares that name.
		packageList.removeIf(pkg -> pkg.getCompilationUnitList().isEmpty());
		// The whole project is parsed again so that bindings resolve across files, but only the
		// obsolete files' units are added back.
		createCompilationUnits(new ArrayList<>(obsoleteFiles));
		runAnalysisPhases();
	}

	private void runAnalysisPhases() {
		for (SM_Package pkg : packageList)
			pkg.parse();
		// A fixed order, so that a model updated commit by commit lists what a new one lists.
		packageList.sort(Comparator.comparing(SM_Package::getName));
		// Rebuilt from scratch so that removed types drop out and re-parsed types replace their
		// old objects.
		typeMap.clear();
		for (SM_Package pkg : packageList) {
			pkg.getTypeList().sort(Comparator.comparing(SM_Type::getQualifiedName));
			for (SM_Type type : pkg.getTypeList())
				typeMap.putIfAbsent(type.getQualifiedName(), type);
		}
		// Needs the type map filled above, since every binding lookup goes through it.
		resolve();
		for (SM_Package pkg : packageList)
			pkg.resolvePhaseTwo();
		for (SM_Package pkg : packageList)
			pkg.extractTypeMetrics();
		for (SM_Package pkg : packageList)
			pkg.detectCodeSmells();
		detectArchitectureSmells();

		AnalysisSummary summary = new AnalysisSummary(packageList, archSmellMapping);
		summary.prepare();
		Logger.log(summary.toString());
		export(summary);
		for (SM_Package pkg : packageList) {
			pkg.sendDesignSmellTelemetryRecord();
			pkg.sendImplSmellTelemetryRecord();
		}
		if (inputArgs.isDebug())
			printDebugLog();
	}

	private void detectArchitectureSmells() {
		// Cleared so that packages removed in an incremental run leave no entries.
		archSmellMapping.clear();
		List<SM_Package> productionPackages = new ArrayList<>();
		for (SM_Package pkg : packageList) {
			pkg.setCycleFlag(false);
			if (!pkg.isTestPackage())
				productionPackages.add(pkg);
		}
		// Only production packages are given to the detector, and each test package is mapped to
		// an empty list instead.
		ArchitectureSmellDetector detector = new ArchitectureSmellDetector(productionPackages, name);
		for (SM_Package pkg : packageList)
			archSmellMapping.put(pkg, pkg.isTestPackage() ? new ArrayList<>() : detector.detect(pkg));
	}

	private void export(AnalysisSummary summary) {
		String outputFolder = inputArgs.getOutputFolder();
		// mkdirs also creates missing parent folders; its result is ignored.
		new File(outputFolder).mkdirs();
		if (!inputArgs.isXMLFormat())
			CSVUtils.initialize(outputFolder);
		// The XML exporter is built for CSV output too, because every package's exportResults
		// takes it.
		XMLExporter xmlExporter = new XMLExporter(name, summary, inputArgs.getCurrentSourceFolder(), getCommitHash());
		for (SM_Package pkg : packageList) {
			pkg.exportResults(xmlExporter);
			if (inputArgs.isXMLFormat())
				xmlExporter.addArchSmell(archSmellMapping.get(pkg));
			else
				CSVUtils.addAllToCSVFile(outputFolder + File.separator + "ArchitectureSmells.csv", archSmellMapping.get(pkg));
		}
		if (inputArgs.isXMLFormat())
			xmlExporter.export(outputFolder + File.separator + name + ".xml");
	}

	/**
	 * HEAD of the analysed folder when it is a git repository, else "".
	 */
	private String getCommitHash() {
		// Only a .git entry directly in the folder counts, so a folder nested inside a repository
		// gives "".
		if (!new File(inputArgs.getCurrentSourceFolder(), ".git").exists())
			return "";
		try (Git git = Git.open(new File(inputArgs.getCurrentSourceFolder()))) {
			ObjectId head = git.getRepository().resolve(Constants.HEAD);
			// resolve returns null in a repository that has no commits yet.
			return head == null ? "" : head.getName();
		} catch (IOException e) {
			return "";
		}
	}

	private void printDebugLog() {
		// PrintWriter(String) replaces any earlier debug.log in the output folder.
		try (PrintWriter writer = new PrintWriter(inputArgs.getOutputFolder() + File.separator + "debug.log")) {
			printDebugLog(writer);
		} catch (FileNotFoundException e) {
			Logger.log("Could not write debug.log: " + e.getMessage());
		}
	}

	@Override
	public void printDebugLog(PrintWriter writer) {
		print(writer, "Project: " + name);
		for (SM_Package pkg : packageList)
			pkg.printDebugLog(writer);
	}

	/**
	 * Every .java file under the source folder and subproject, symbolic links skipped, sorted.
	 */
	private List<String> getJavaFiles() {
		// The subproject path is resolved under the source folder; if that folder is missing, the
		// result is an empty list, not an error.
		Path root = Paths.get(inputArgs.getCurrentSourceFolder(), inputArgs.getSubproject()).toAbsolutePath();
		if (!Files.isDirectory(root))
			return new ArrayList<>();
		try (Stream<Path> paths = Files.walk(root)) {
			// With NOFOLLOW_LINKS a symbolic link is not a regular file, and sorting the path
			// strings gives the same order on every run.
			return paths.filter(path -> path.toString().endsWith(".java") && Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS))
					.map(Path::toString).sorted().toList();
		} catch (IOException e) {
			// A failed walk is rethrown unchecked and ends the analysis.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Parses all the project's files in one go, so that bindings resolve across them, and keeps
	 * the units of the files asked for.
	 */
	private void createCompilationUnits(List<String> files) {
		Set<String> wanted = new HashSet<>(files);
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setResolveBindings(true);
		// Bindings recovery still gives a binding to a reference whose type cannot be found, so
		// code with errors still yields a model.
		parser.setBindingsRecovery(true);
		Map<String, String> options = JavaCore.getOptions();
		JavaCore.setComplianceOptions(JavaCore.latestSupportedJavaVersion(), options);
		parser.setCompilerOptions(options);
		String classpaths = inputArgs.getClasspaths();
		// Classpath entries are split on ";" whatever the platform's own separator is.
		String[] classpathEntries = classpaths == null || classpaths.isEmpty() ? new String[0] : classpaths.split(";");
		// The final true adds the running VM's boot classpath, so JDK types resolve.
		parser.setEnvironment(classpathEntries, null, null, true);
		List<String> allFiles = getJavaFiles();
		parser.createASTs(allFiles.toArray(new String[0]), null, new String[0], new FileASTRequestor() {
			@Override
			public void acceptAST(String sourceFilePath, CompilationUnit unit) {
				// The requestor gets back the path strings given to createASTs, so the wanted
				// paths must be in the same absolute form that getJavaFiles produces.
				if (wanted.contains(sourceFilePath))
					addCompilationUnit(new CU(unit, sourceFilePath));
			}
		}, null);
	}

	private void addCompilationUnit(CU cu) {
		// A unit without a package declaration is grouped with every other such unit under one
		// shared name.
		String packageName = cu.compilationUnit.getPackage() == null ? ""
				: cu.compilationUnit.getPackage().getName().getFullyQualifiedName();
		for (SM_Package pkg : packageList) {
			if (pkg.getName().equals(packageName)) {
				pkg.addCompilationUnit(cu);
				return;
			}
		}
		SM_Package pkg = new SM_Package(packageName, this, inputArgs);
		pkg.addCompilationUnit(cu);
		packageList.add(pkg);
	}

	SM_Type findType(ITypeBinding binding) {
		if (binding == null)
			return null;
		// Arrays map to their element type, so Foo[] finds Foo.
		if (binding.isArray())
			binding = binding.getElementType();
		// Erasure strips type arguments, so Box<String> finds the project type Box. Nested types
		// come back as p.Outer.Inner, matching SM_Type's qualified names.
		return typeMap.get(binding.getErasure().getQualifiedName());
	}

	SM_Method findMethod(IMethodBinding binding) {
		if (binding == null)
			return null;
		// getMethodDeclaration maps a call to a generic or parameterised method back to the
		// declared method, whose key is the one stored on SM_Method.
		binding = binding.getMethodDeclaration();
		SM_Type type = findType(binding.getDeclaringClass());
		if (type == null)
			return null;
		for (SM_Method method : type.getMethodList()) {
			// Binding keys include the parameter types, so overloads with the same name are told
			// apart.
			if (binding.getKey().equals(method.getBindingKey()))
				return method;
		}
		return null;
	}

	@Override
	public void parse() {
		createCompilationUnits(getJavaFiles());
	}

	@Override
	public void resolve() {
		for (SM_Package pkg : packageList)
			pkg.resolve();
	}
}
