/*
 * Models one package of the analysed project and drives its analysis over the types it contains.
 * parse visits each compilation unit to collect its types and link nested types to their outer
 * type. resolve and resolvePhaseTwo resolve those types. extractTypeMetrics then fills
 * metricsMapping and the project's dependency graph, and detectCodeSmells fills the two smell
 * maps. Export, summary, LOC and smell detection all read metricsMapping for each type, so metrics
 * must be extracted before them; in multi-commit optimized analysis the cached package values are
 * rebuilt on each call.
 */
package Velnotor.sourceModel;

import Velnotor.AnalysisSummary;
import Velnotor.InputArgs;
import Velnotor.metrics.PackageMetrics;
import Velnotor.metrics.TypeMetrics;
import Velnotor.smells.designSmells.DesignSmellFacade;
import Velnotor.smells.models.DesignSmell;
import Velnotor.smells.models.ImplementationSmell;
import Velnotor.smells.models.TestSmell;
import Velnotor.smells.models.TestabilitySmell;
import Velnotor.smells.testability.TestabilitySmellDetector;
import Velnotor.utils.CSVUtils;
import Velnotor.utils.Telemetry;
import Velnotor.utils.XMLExporter;
import Velnotor.utils.models.Edge;
import Velnotor.utils.models.Vertex;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 *  Represents a package. 
 */
public class SM_Package extends SM_SourceItem implements Vertex {

	/*data field*/
	private List<CU> compilationUnitList; 				  
	
	/**
	 * Filled by parse in compilation-unit order, holding top-level and nested types alike; every
	 * per-type map below is keyed by these objects.
	 */
	private List<SM_Type> typeList=new ArrayList<>();	  
	private final SM_Project parentProject;               
	/**
	 * Written by extractTypeMetrics; getLOC, populateAnalysisSummary and exportResults dereference
	 * the entry for each type without a null check.
	 */
	private Map<SM_Type, TypeMetrics> metricsMapping=new HashMap<>();
	/**
	 * Only non-test types get an entry from detectCodeSmells, which is why readers check
	 * containsKey first.
	 */
	private final Map<SM_Type, List<DesignSmell>> smellMapping=new HashMap<>();
	private final Map<SM_Type, List<TestabilitySmell>> testabilitySmellMapping = new HashMap<>();
	private InputArgs inputArgs;
	
	
	/**
	 * Cached package size; 0 doubles as "not computed yet", so a package whose types total 0 lines
	 * is summed again on every call.
	 */
	private int loc; //lines of code
	/**
	 * Built lazily and left null until first use; like the two lists below, it is rebuilt on every
	 * call in multi-commit optimized analysis.
	 */
	private List<SM_Package> associatedPackageList;
	/**
	 * Holds distinct types from other packages that reference a type of this package.
	 */
	private List<SM_Type> caIncomingDepList;  //Ca: Afferent Coupling
	/**
	 * Holds distinct types from other packages that a type of this package references.
	 */
	private List<SM_Type> ceOutgoingDepList;  //Ce: Efferent Coupling
	/**
	 * A negative value means computeLCC has not run yet; getLCC tests for it.
	 */
	private float lcc = -1;
	private List<ArrayList<SM_Type>> mergedListList;
	/**
	 * Text form of the components from the last computeLCC run; stays null while no run has passed
	 * the single-type early return.
	 */
	private String disconnectedSubGraphComponents;
	private boolean cycleFlag;

	/**
	 * Recomputed by resolvePhaseTwo, so it is only meaningful after that phase.
	 */
	private boolean isTestPkg = false;
	
	/**
	 * Used when building from source: the compilation-unit list starts empty and parse fills
	 * typeList later.
	 */
	public SM_Package(String packageName, SM_Project parentObj, InputArgs inputArgs)	{
		this.name=packageName;
		compilationUnitList=new ArrayList<>();
		this.parentProject=parentObj;
		this.inputArgs = inputArgs;
		loc=0;
		cycleFlag = false;
	}
	
	/**
	 * Takes ready-made types and metrics, leaving compilationUnitList and inputArgs null, so only
	 * methods that read typeList, metricsMapping and the parent project can run on such an
	 * instance.
	 */
	public SM_Package(List<SM_Type> typeList, Map<SM_Type, TypeMetrics> metrics, String packageName, SM_Project project) {
		this.typeList = typeList;
		this.metricsMapping = metrics;
		this.name = packageName;
		this.parentProject = project;
	}

	public SM_Project getParentProject() {
		return parentProject;
	}

	public List<CU> getCompilationUnitList() {
		return this.compilationUnitList;
	}

	/**
	 * Returns the live list, which removeObsoleteObjects edits in place.
	 */
	public List<SM_Type> getTypeList() {
		return typeList;
	}

	void addCompilationUnit(CU cu) {
		compilationUnitList.add(cu);
	}

	private void addNestedClass(SM_Type topLevelClass, SM_Type nestedClass) {
		// The outer type is itself among the visitor's results, so linking it to itself is
		// skipped.
		if(nestedClass == topLevelClass)
			return;
		
		topLevelClass.addNestedClass(nestedClass);
		nestedClass.setNestedClass(topLevelClass.getTypeDeclaration(), topLevelClass.getName());
	}
	
	private void parseTypes(SM_Package parent) {
		
		for(SM_Type type : typeList) {
			// Types not flagged for parsing keep their earlier parse, which lets repeated runs
			// handle only changed files.
			if(type.getIsParseRequired())
				type.parse();
		}
	}
	
	//--------------------------------------------------------------------------------------
	//for debug
	@Override
	public void printDebugLog(PrintWriter pw) {
		print(pw, "Package: " + name);
		for (SM_Type type : typeList) {
			type.printDebugLog(pw);
		}
		print(pw, "----");
	}
	
	@Override
	public void parse() {

		for (CU cu : compilationUnitList) {

			//check if this CU needs Processing
			if(cu.isProcessingRequired == false)
				continue;
			
			//vist to get the type list for this CU.
			TypeVisitor typeVisitor = new TypeVisitor(cu, this, inputArgs);
			cu.compilationUnit.accept(typeVisitor);
			// Clearing the flag makes later parse calls skip this unit until something marks it
			// for processing again.
			cu.isProcessingRequired = false;
			List<SM_Type> types = typeVisitor.getTypeList();

			//nothing returned
			if (types.isEmpty())
				continue;

			//only 1 type to process
			if(types.size() == 1) {
				// A single type has no nesting to link, so it is added directly.
				typeList.addAll(types);
				continue;
			}
			
			//we have more than 1 type.
			//can be outer and inner or interface + implementation classes.
			for (SM_Type type : types) {

				typeList.add(type);

				// Top-level types stay independent; every other type is attached to the first type
				// the visitor returned, e.g. results [A, B, C] with B and C nested give A both as
				// nested classes.
				if(type.getTypeDeclaration().isPackageMemberTypeDeclaration())
					continue;
				
				addNestedClass(types.getFirst(), type);
			}
			
		}
		
		// Runs once, after all units have contributed their types.
		parseTypes(this);
	}

	@Override
	public void resolve() {
		
		for(SM_Type type : typeList) {
			type.resolve();
		}
	}

	/**
	 * Resolves every type a second time, after first flagging neighbours in multi-commit optimized
	 * analysis, and then derives the test-package flag.
	 */
	public void resolvePhaseTwo() {
		
		//if its multi-commit optimized analysis, then mark those types that need re-analysis.
		if(parentProject.isMultiCommitOptimizedAnalysis)
			markTypesThatRequireResolve();
		
		for(SM_Type type : typeList) 
			type.resolve();
		
		//set this package as test package
		setTestPackage();

	}

	private void setTestPackage() {
		
		// Starts from false so the flag follows the current types: a single test class makes the
		// whole package a test package.
		isTestPkg = false;
		for (SM_Type type : typeList) {
			if(type.isTestClass()) {
				isTestPkg = true;
				break;
			}
		}
	}
	
	/**
	 * For each type that needs resolving, flags its referenced, referencing, sub- and super-types
	 * for a second-round resolve, so types linked to it by reference or inheritance are resolved
	 * again too.
	 */
	private void markTypesThatRequireResolve() {
	
		for(SM_Type type : typeList) {
			if(type.getIsResolvedRequired()){
				setProcessingRequired(type.getReferencedTypeList());
				setProcessingRequired(type.getTypesThatReferenceThis());
				
				setProcessingRequired(type.getSubTypes());
				setProcessingRequired(type.getSuperTypes());
			}
		}
	}

	private void setProcessingRequired(List<SM_Type> typelist) {
		for(SM_Type type : typelist)
			type.setIsSecondRoundResolveRequired(true);
	}
	
	//--------------------------------------------------------------------------------------
	
	void extractTypeMetrics() {

		for(SM_Type type: typeList) {

			// Method metrics are extracted before the type's own metrics object is built.
			type.extractMethodMetrics();

			TypeMetrics typeMetrics=new TypeMetrics(type);		
			typeMetrics.extractMetrics();
			// put replaces any earlier entry, so a rerun after reset leaves exactly one metrics
			// object per type.
			metricsMapping.put(type , typeMetrics);
			updateDependencyGraph(type);

		}
	}

	private void updateDependencyGraph(SM_Type type) {
		// Adds one edge per referenced type to the project-wide graph; the vertex is added even
		// when there are no references, so isolated types still appear.
		if(!type.getReferencedTypeList().isEmpty()){
			for (SM_Type dependency : type.getReferencedTypeList()) {
				getParentProject().getDependencyGraph().addEdge(new Edge(type, dependency));
			}
		}
		getParentProject().getDependencyGraph().addVertex(type);
	}

	public TypeMetrics getMetricsFromType(SM_Type type){
		return metricsMapping.get(type);
	}

	private void exportMetrics(TypeMetrics typeMetrics, String typeName, String filePath, XMLExporter xmlWriter) {
		
		// XML output goes through the shared writer; otherwise a row is appended to
		// TypeMetrics.csv in the output folder.
		if(inputArgs.isXMLFormat())
			xmlWriter.addTypeMetric(typeMetrics);
		else{
			
			String destFile = inputArgs.getOutputFolder() + File.separator + "TypeMetrics.csv";
			CSVUtils.addToCSVFile(destFile, getMetricsAsARow(typeMetrics,typeName,filePath));
		}
		
	}

	private String getMetricsAsARow(TypeMetrics typeMetrics, String typeName, String filePath) {
		
		// Row order is project, package, type, eleven metrics from field count to fan-out, then
		// file path and start line, comma-joined and ending in a newline.
		return getParentProject().getName()
				 + ","+this.getName()+","+typeName
			+","+typeMetrics.getNumOfFields()
			+","+typeMetrics.getNumOfPublicFields()
			+","+typeMetrics.getNumOfMethods()
			+","+typeMetrics.getNumOfPublicMethods()
			+","+typeMetrics.getNumOfLines()
			+","+typeMetrics.getWeightedMethodsPerClass()
			+","+typeMetrics.getNumOfChildren()
			+","+typeMetrics.getInheritanceDepth()	
			+","+typeMetrics.getLcom()
			+","+typeMetrics.getNumOfFanInTypes()
			+","+typeMetrics.getNumOfFanOutTypes()
			+","+filePath + "," + typeMetrics.getStartLineNo() + "\n";

	}

	public void detectCodeSmells() {

		// Shared across all types of this call so that a cyclic-dependency smell with a given
		// cause is kept only for the first type that reports it.
		List<DesignSmell> pkgSmells = new ArrayList<>();
		
		for(SM_Type type : typeList) {

			// Type-level detection runs on every type, test classes included; only the design and
			// testability detectors below skip test classes.
			type.detectCodeSmells();
			
			// Don't detect design, testability smells on test classes
			if(type.isTestClass())
				continue;
			
			//detect design smells
			DesignSmellFacade smellDetector = new DesignSmellFacade(metricsMapping.get(type),new SourceItemInfo(getParentProject().getName(),this.getName(),type.getName()));
			List<DesignSmell> origList = smellDetector.detect();
			
			//remove any duplicate by sending existing pkg smells list.
			List<DesignSmell> typeSmellList = removeDuplicateSmells(origList, pkgSmells);
			
			// Stores the de-duplicated list, replacing any result from an earlier run.
			smellMapping.put(type, typeSmellList);

			// add to testability smells
			TestabilitySmellDetector testabilitySmellDetector = new TestabilitySmellDetector(metricsMapping.get(type));
			testabilitySmellMapping.put(type, testabilitySmellDetector.detectTestabilitySmells());
			
		}
	}

	/**
	 * Smells other than Cyclically-dependent Modularization pass through unchanged; a cyclic one
	 * is kept only if no smell with the same cause is in the master list, and kept ones are
	 * appended to it, e.g. types A and B reporting the same cycle cause leave it only under A.
	 */
	private List<DesignSmell> removeDuplicateSmells(List<DesignSmell> curSmellsList, List<DesignSmell> masterSmellList) {
		
		List<DesignSmell> filteredSmellList = new ArrayList<>();
		
		for (DesignSmell smell : curSmellsList) {
			
			if(smell.smellName.equals("Cyclically-dependent Modularization") == false){
				filteredSmellList.add(smell);
				continue;
			}
			
			// if its a CyclicDep smell then check if it already exists in pkg list.
			if(isPresent(smell, masterSmellList) == false){
				filteredSmellList.add(smell);
				masterSmellList.add(smell);
			}
			
		}
		
		return filteredSmellList;
	}

	private boolean isPresent(DesignSmell smell, List<DesignSmell> masterSmellList) {
	
		for (DesignSmell masterSmell : masterSmellList) {
			// Matches on cause text alone; the master list only ever holds cyclic-dependency
			// smells.
			if(masterSmell.cause.equals(smell.cause))
				return true;
		}
		
		return false;
	}

	private void exportTestabilitySmells(SM_Type type, XMLExporter xmlWriter){
		//if no smells for this type then return. nothing to export.
		if(testabilitySmellMapping.containsKey(type) == false)
			return;

		// Only CSV output writes these smells, appending them to TestabilitySmells.csv.
		if (!inputArgs.isXMLFormat()) {
			CSVUtils.addAllToCSVFile(this.inputArgs.getOutputFolder() + File.separator + "TestabilitySmells.csv", this.testabilitySmellMapping.get(type));
		}
	}

	
	private void exportDesignSmells(SM_Type type, XMLExporter xmlWriter) {
		
		//if no smells for this type then return. nothing to export.
		if(smellMapping.containsKey(type) == false)
			return;
		
		// XML output hands the list to the writer; CSV output appends it to DesignSmells.csv.
		if (inputArgs.isXMLFormat())
			xmlWriter.addDesignSmells(this.smellMapping.get(type));
		else
			CSVUtils.addAllToCSVFile(this.inputArgs.getOutputFolder() + File.separator + "DesignSmells.csv", this.smellMapping.get(type));
	}
	
	/**
	 * Adds this package's counts to the running project totals; each type must have metrics, since
	 * its line count is read without a null check.
	 */
	public void populateAnalysisSummary(AnalysisSummary summary) {
		summary.noOfClasses += typeList.size();
		
		for(SM_Type type : typeList) {
			
			summary.totalLOC += metricsMapping.get(type).getNumOfLines();
			summary.noOfMethods += type.getMethodList().size();
			populateDesignSmellsSummary(summary, type);
			populateTestabilitySmellsSummary(summary, type);
			
			populateImplSmellsSummary(summary, type);
			populateTestSmellsSummary(summary,type);
		}

	}

	public void reset() {
	
		// Clears per-run results and resets each type, but keeps typeList, the compilation units
		// and the cached LOC, LCC and dependency lists.
		smellMapping.clear();
		metricsMapping.clear();
		testabilitySmellMapping.clear();
		
		for (SM_Type type : typeList) {
			type.reset();
		}
	}

	private void populateTestabilitySmellsSummary(AnalysisSummary summary, SM_Type type) {
		
		//if no smells for this type then return. nothing to export.
		if(testabilitySmellMapping.containsKey(type) == false)
			return;
				
		for (TestabilitySmell smell : this.testabilitySmellMapping .get(type)) {
			// Counters are chosen by exact smell name; any other name is ignored.
			switch (smell.smellName) {
			
			case "Hard-wired Dependency":
				summary.hwDep++;
				break;
				
			case "Global State":
				summary.glSate++;
				break;
			
			case "Excessive Dependency":
				summary.excDep++;
				break;
			
			case "Law of Demeter violation":
				summary.ldmVln++;
				break;
				
			default:
				break;
			}
		}
		
	}

	private void populateImplSmellsSummary(AnalysisSummary summary,
			SM_Type type) {
		for (SM_Method method : type.getMethodList()) {
			
			// Smells are fetched per method through the type, with no containsKey guard as for the
			// package-held maps.
			for(ImplementationSmell smell : type.getImplementationSmells(method)) {
				
				switch(smell.getSmellName()) {
			
				case "Abstract Function Call From Constructor" :
					summary.AbsFunc++;
					break;
					
				case "Complex Conditional" :
					summary.ComCond++;
					break;
					
				case "Complex Method" :
					summary.ComMeth++;
					break;
					
				case "Empty catch clause" :
					summary.EmpCatc++;
					break;
					
				case "Long Identifier" :
					summary.LngIden++;
					break;

				case "Long Method" :
					summary.LngMeth++;
					break;
					
				case "Long Parameter List" :
					summary.LngParm++;
					break;
					
				case "Long Statement" :
					summary.LngStmt++;
					break;
					
				case "Magic Number" :
					summary.MgcNum++;
					break;
					
				case "Missing default" :
					summary.MisDflt++;
					break;
				}
			}
		}
	}

	private void populateTestSmellsSummary(AnalysisSummary summary,
			SM_Type type) {
		for (SM_Method method : type.getMethodList()) {
			
			for(TestSmell smell : type.getTestSmells(method)) {
				
				// Names not listed here match no case and add nothing.
				switch(smell.getSmellName()) {
			
				case "Assertion roulette" :
					summary.AssRlt++;
					break;
				case "Ignored test" :
					summary.IgnTst++;
					break;
				case "Conditional test logic" :
					summary.CondTstLgc++;
					break;
				case "Eager test" :
					summary.EgrTst++;
					break;
				case "Empty test" :
					summary.EmpTst++;
					break;
				case "Constructor initialization" :
					summary.ConInit++;
					break;
				case "Exceptional handling" :
					summary.ExpHdl++;
					break;
				case "Missing assertion" :
					summary.MisAss++;
					break;
					
				}
			}
		}
	}

	private void populateDesignSmellsSummary(AnalysisSummary summary, SM_Type type) {
		
		//if no smells for this type then return. nothing to export.
		if(smellMapping.containsKey(type) == false)
			return;
		
		// Each design smell increments the counter matching its exact name; unknown names fall to
		// the default and are ignored.
		for(DesignSmell smell : smellMapping.get(type)) {
			
			switch(smell.smellName) {
				
			case "Unnecessary Abstraction" :
				summary.UnnAbs++;
				break;
				
			case "Imperative Abstraction" :
				summary.ImpAbs++;
				break;
				
			case "Multifaceted Abstraction" :
				summary.MulAbs++;
				break;
				
			case "Feature Envy" :
				summary.FeaEvy++;
				break;

			case "Unutilized Abstraction" :
				summary.UnutAbs++;
				break;
				
			case "Duplicate Abstraction" :
				summary.DupAbs++;
				break;
				
			case "Deficient Encapsulation" :
				summary.DefEnc++;
				break;
				
			case "Unexploited Encapsulation" :
				summary.UxpEnc++;
				break;
				
			case "Broken Modularization" :
				summary.BroMod++;
				break;

			case "Insufficient Modularization" :
				summary.InsMod++;
				break;
				
			case "Hub-like Modularization" :
				summary.HubMod++;
				break;
				
			case "Cyclically-dependent Modularization":
				summary.CycMod++;
				break;
				
			case "Wide Hierarchy" :
				summary.WidHie++;
				break;

			case "Deep Hierarchy" :
				summary.DeeHie++;
				break;
				
			case "Multipath Hierarchy":
				summary.MulHie++;
				break;
				
			case "Cyclic Hierarchy" :
				summary.CycHie++;
				break;	
				
			case "Rebellious Hierarchy" :
				summary.RebHie++;
				break;
				
			case "Unfactored Hierarchy":
				summary.UnfHie++;
				break;	
				
			case "Missing Hierarchy":
				summary.MisHie++;
				break;	
				
			case "Broken Hierarchy" :
				summary.BroHie++;
				break;
				
			default :
				break;
			}
			
		}
	}

	void exportResults(XMLExporter xmlWriter) {
	
		//write package metrics.
		exportPackageMetrics(xmlWriter);
		
		//write each type info.
		for(SM_Type type: typeList) {
			type.exportResults(xmlWriter);
			exportDesignSmells(type,xmlWriter);
			exportTestabilitySmells(type, xmlWriter);
			exportMetrics(metricsMapping.get(type), type.getName(), type.getFilePath(), xmlWriter);
		}
		
	}

	private void exportPackageMetrics(XMLExporter xmlWriter) {
		
		// Combines package LOC, the project's architecture-smell count for this package and the
		// associated packages; getLOC needs metrics for every type.
		PackageMetrics packageMetrics = new PackageMetrics(this.name,
						this.getLOC(),
						getTotalArchitectureSmells(),
						getAssociatedPackages());
		
		xmlWriter.AddPkgMetric(packageMetrics);
	}

	private int getTotalArchitectureSmells() {
		
		return parentProject.getArchitectureSmells(this).size();
		
	}

	@Override
	public  int getLOC() {
		
		// In multi-commit optimized analysis the cache is dropped, so the sum always reflects
		// current metrics.
		if(parentProject.isMultiCommitOptimizedAnalysis)
			loc = 0;
		
		if(loc != 0)
			return loc;
		
		// Sums line counts over all types, e.g. types of 120 and 30 lines give 150, which is then
		// returned from cache.
		for(SM_Type type : typeList) 
			loc += metricsMapping.get(type).getNumOfLines();
		
		return loc;
	}

	public List<SM_Package> getAssociatedPackages() {
		// Collects distinct packages of referenced types; this package is excluded by name, while
		// duplicates are found with contains.
		if (associatedPackageList == null || parentProject.isMultiCommitOptimizedAnalysis) {
			associatedPackageList = new ArrayList<>();
			for (SM_Type type : typeList) {
				for (SM_Type item : type.getReferencedTypeList())
					if (item.getParentPkg().getName().equals(this.name) == false && associatedPackageList.contains(item.getParentPkg()) == false)
						associatedPackageList.add(item.getParentPkg());
			}
		}

		return associatedPackageList;
	}

	/**
	 * Instability is Ce / (Ca + Ce), counted in types: e.g. 3 incoming and 1 outgoing give 1/4 =
	 * 0.25; with no dependencies it returns 0.
	 */
	public double getInstabilityMetric() {
		double denominator = get_Ca_incomingDepListSize() + get_Ce_outgoingDepListSize();
		double numerator = get_Ce_outgoingDepListSize();
		
		if(denominator > 0)
			return numerator/denominator;
		
		return 0;
	}

	private int get_Ce_outgoingDepListSize() {
		
		if (ceOutgoingDepList == null || parentProject.isMultiCommitOptimizedAnalysis) {
			ceOutgoingDepList = new ArrayList<>();
			for (SM_Type type : typeList) {
				// Counts distinct external types referenced, not packages, so two referenced types
				// in one other package count twice.
				for (SM_Type item : type.getReferencedTypeList())
					if (item.getParentPkg().getName().equals(this.name) == false
							&& ceOutgoingDepList.contains(item) == false)
						ceOutgoingDepList.add(item);
			}
		}

		return ceOutgoingDepList.size();
	}

	private int get_Ca_incomingDepListSize() {
				
		if (caIncomingDepList == null || parentProject.isMultiCommitOptimizedAnalysis) {
			caIncomingDepList = new ArrayList<>();
			for (SM_Type type : typeList) {
				// Counts distinct external types that reference any type of this package.
				for (SM_Type item : type.getTypesThatReferenceThis())
					if (item.getParentPkg().getName().equals(this.name) == false
							&& caIncomingDepList.contains(item) == false)
						caIncomingDepList .add(item);
			}
		}

		return caIncomingDepList.size();
	}

	public float getLCC() {
		
		// Recomputes on every call in multi-commit optimized analysis, otherwise only on the first
		// call.
		if(parentProject.isMultiCommitOptimizedAnalysis)
			computeLCC();
		else if(lcc < 0)
			computeLCC();

		return lcc;
	}

	/**
	 * Splits the types into connected components and sets lcc to components / types, or 0 for one
	 * component or at most one type; e.g. 5 types forming {A,B}, {C}, {D,E} give 3/5 = 0.6.
	 */
	private void computeLCC() {
		
		if(typeList.size() <= 1) {
			lcc = 0;
			return;
		}
		
		List<ArrayList<SM_Type>> listList = new ArrayList<>();
		boolean foundCommon ;
		int prevMergedListCount = -1; 
		boolean mergedRequired = true ;

		//step - 1. group all connected types into lists
		for(SM_Type type : typeList) {
			// Step 1 is greedy: a type joins the first group holding a connected member, so groups
			// that should join can remain separate until step 2.
			foundCommon = false;
			for(List<SM_Type> types : listList) {
				if(isCommon(types,type)) {
					if(!types.contains(type))
						types.add(type);
					foundCommon = true;
					break;
				}
			}

			if(!foundCommon) {
				ArrayList<SM_Type> newList = new ArrayList<>();
				newList.add(type);
				listList.add(newList);
			}
		}


		//step - 2. Iterate through all the master list and merge those who have type in one list present in another list.
		while(mergedRequired) {
			

			mergedListList = MergeLists(listList);
			// Merging repeats until a pass leaves the component count unchanged, because one pass
			// can leave groups that only connect through members absorbed later.
			if(mergedListList.size() == prevMergedListCount)
				mergedRequired = false;
			
			prevMergedListCount = mergedListList.size();
			listList = mergedListList;
		}
		
		// Also refreshes the text returned by getDisconnectedSubGraphComponents.
		SetDisconnectedComponentsList(mergedListList);
		
		//step-3. calculate the ratio. 
		int totalComponents = mergedListList.size();
		
		//if there is only 1 component means lcc is 0.
		if(totalComponents == 1)
			totalComponents = 0;
		
		int denominator = typeList.size();
		if(denominator > 0)
			lcc = (float)totalComponents/denominator;
		else
			lcc = 0;
		
		//round to 2 decimal points
		// Rounds half up to two decimals, so 2/3 = 0.6667 becomes 0.67.
		lcc  = Math.round(lcc*100.00)/100.00f;
	}

	private void SetDisconnectedComponentsList(List<ArrayList<SM_Type>> mergedListList) {
		
		StringBuilder sb = new StringBuilder();
		// Produces e.g. "[A; B]; [C]." for two components.
		for(ArrayList<SM_Type> list : mergedListList) {
			if(sb.toString().isEmpty())
				sb.append("[");
			else
				sb.append("; [");
			
			boolean firstItem = true;
			for(SM_Type type : list) {
				if(firstItem){
					sb.append(type.getName());
					firstItem = false;
				}
				else
				{
					sb.append("; ").append(type.getName());
				}
				
			}
			
			sb.append("]");
		}
		
		//end with a period.
		sb.append(".");
		
		disconnectedSubGraphComponents = sb.toString();	
	}

	/**
	 * For each non-empty list, copies it, absorbs every other list connected to the growing copy
	 * and clears the absorbed list so later iterations skip it.
	 */
	private List<ArrayList<SM_Type>> MergeLists(List<ArrayList<SM_Type>> listList) {
		List<ArrayList<SM_Type>> mergedListList  = new ArrayList<>();
		boolean mergeable;
		
		if(listList.isEmpty())
			return mergedListList;
		
		// A single list is returned as is, which ends the merge loop in computeLCC.
		if(listList.size() == 1)
			return listList;
		
		for (List<SM_Type> list : listList) {

			if(list.isEmpty())
				continue;
				
			ArrayList<SM_Type> curList = new ArrayList<>(list);
			
			for (List<SM_Type> items : listList) {
				
				if(list == items)
					continue;
				
				mergeable = isMergeable(curList, items);
				
				if(mergeable)
				{
					curList.addAll(items);
					items.clear();
				}
			}
			
			mergedListList.add(curList);
			
		}
		return mergedListList;
		
	}

	private boolean isMergeable(List<SM_Type> curList, List<SM_Type> items) {
	
		// True as soon as any member of curList is connected to any member of items.
		for (SM_Type type : curList) {
			if (isCommon(items,type)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Two types count as connected when they are the same object, when either references the
	 * other, or when either is a supertype of the other.
	 */
	private boolean isCommon(List<SM_Type> types, SM_Type type) {
		
		for(SM_Type aType : types) {
			if(aType == type) {
				return true;
			}
			
			//is the aType ref current type
			if(aType.getTypesThatReferenceThis().contains(type)){
				return true;
			}
				
			//is the current type ref aType
			if(type.getTypesThatReferenceThis().contains(aType)) {
				return true;
			}
			
			//is the aType superType current type
			if(aType.getSuperTypes().contains(type)) {
				return true;
			}
				
			//is the current superType aType
			if(type.getSuperTypes().contains(aType)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Null until computeLCC has run on a package with more than one type.
	 */
	public String getDisconnectedSubGraphComponents() {
		return disconnectedSubGraphComponents;
	}

	public void sendDesignSmellTelemetryRecord() {
		
		for(SM_Type type : typeList) {
			
			// Test classes and types not yet analysed have no entry and send nothing.
			if(!smellMapping.containsKey(type))
				continue;
				
			for(DesignSmell smell : smellMapping.get(type))
				Telemetry.sendSmellTelemetryRecord(smell);
		}
	}
	

	public void sendImplSmellTelemetryRecord() {
	
		for(SM_Type type : typeList)
			type.sendImplSmellTelemetryRecord();
		
	}

	public void removeCompilationUnit(CU cu) {
		compilationUnitList.remove(cu);		
	}

	public void removeCompilationUnit(String file) {
		
		// Matches by suffix, so every unit whose path ends with the given text is removed.
		compilationUnitList.removeIf(cu -> cu.filepath.endsWith(file));
	}

	/**
	 * Removes each type that reports itself obsolete for the given file from this package's maps,
	 * every package's Ca and Ce caches and the project graphs; returns true if any type was
	 * removed.
	 */
	public boolean removeObsoleteObjects(String filepath) {
		
		boolean isObsolete = false;
		boolean isTypeObsolete;
		
		ListIterator<SM_Type> iter = typeList.listIterator();
		
		while(iter.hasNext()) {
			
			SM_Type type = iter.next();
			isTypeObsolete = type.removeObsoleteObjects(filepath);
			
			if(isTypeObsolete) {
				
				metricsMapping.remove(type);
				smellMapping.remove(type);
				testabilitySmellMapping.remove(type);
				
				for(SM_Package pkg : this.parentProject.getPackageList()) {
					
					if(pkg.caIncomingDepList != null)
						pkg.caIncomingDepList.remove(type);
					if(pkg.ceOutgoingDepList != null)
						pkg.ceOutgoingDepList.remove(type);
					
				}
				
				this.getParentProject().getHierarchyGraph().removeType(type);
				this.getParentProject().getDependencyGraph().removeType(type);
				
				// Removing through the iterator keeps the loop over typeList valid while it
				// shrinks.
				iter.remove();
				
				isObsolete = true;	
			}	
		}
	
		return isObsolete;
	}

	public void setCycleFlag(boolean flag) {
		this.cycleFlag = flag;
	}

	public boolean getCycleFlag() {
		return cycleFlag;
	}

	@Override
	public String getFullyQualifiedName() {
		return this.name;
	}

	boolean isTestPackage() {
		return isTestPkg;
	}

	@Override
	public float getSmellDensity() {

		// Package-level smell density is always reported as 0.
		return 0;

	}

	/**
	 * Counts design smells after de-duplication; test classes and types not yet analysed give 0.
	 */
	public int getSmellCountFromType(SM_Type type) {

		if(smellMapping.containsKey(type))
			return smellMapping.get(type).size();

		return 0;
	}
}
