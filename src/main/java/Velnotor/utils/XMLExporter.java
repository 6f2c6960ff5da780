/*
 * Builds an XML report of one analysis run and writes it to a file. Callers first feed package,
 * type and method metrics and smell lists through the add methods, which only append to in-memory
 * lists; export then builds a DOM tree from those lists plus the summary, project name, source
 * path and commit hash given to the constructor. The tree has a root analysis element carrying
 * tool, version, date and language attributes, a solution element with summary totals, and one
 * nested project element that repeats the totals and holds the metric and smell sections. Nothing
 * is cleared after export, so a later call writes the accumulated data again.
 */
package Velnotor.utils;

import Velnotor.AnalysisSummary;
import Velnotor.metrics.MethodMetrics;
import Velnotor.metrics.PackageMetrics;
import Velnotor.metrics.TypeMetrics;
import Velnotor.smells.models.ArchitectureSmell;
import Velnotor.smells.models.DesignSmell;
import Velnotor.smells.models.ImplementationSmell;
import Velnotor.smells.models.TestabilitySmell;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances gather input across many add calls and are read only once export runs, so add calls
 * must come before export for their data to appear.
 */
public class XMLExporter {

    /**
     * Read by exportSolutionInfo at both the solution and the project level, so the two levels
     * show the same totals.
     */
    private final AnalysisSummary summaryObj;
    private final String projectName;
    /**
     * Written only at the solution level, together with commitHash.
     */
    private final String sourceCodePath;
    private final String commitHash;

    /**
     * Each list keeps the order of the add calls and keeps duplicates, and each entry becomes one
     * element in that order.
     */
    private final List<ArchitectureSmell> architectureSmellList = new ArrayList<>();
    private List<DesignSmell> designSmellList = new ArrayList<>();
    private List<TestabilitySmell> testabilitySmellList =  new ArrayList<>();
    private List<ImplementationSmell> implSmellList = new ArrayList<>();
    private List<PackageMetrics> packageMetrics = new ArrayList<PackageMetrics>();
    private List<TypeMetrics> typeMetricsList = new ArrayList<>();
    private List<MethodMetrics> methodMetricsList = new ArrayList<>();

    /**
     * Only stores the references; no XML is built and no file is touched until export is called.
     */
    public XMLExporter(String projectName, AnalysisSummary summary, String sourceFolder, String commitHash){
        this.projectName = projectName;
        this.summaryObj = summary;
        this.sourceCodePath = sourceFolder;
        this.commitHash = commitHash;
    }

    /**
     * Builds the whole document in memory first, then serializes it in one pass, so a failure
     * while building leaves any existing file at filePath untouched. Write failures surface as
     * IllegalStateException, while a parser configuration failure is only printed and the method
     * returns without creating a file.
     */
    public void export(String filePath){

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            Document dom = documentBuilder.newDocument();
            Element rootElement = dom.createElement(ExportConstants.TAG_ANALYSIS);
            rootElement.setAttribute(ExportConstants.TAG_TOOL, ExportConstants.APP_NAME);
            rootElement.setAttribute(ExportConstants.TAG_VERSION, VersionUtils.getVelnotorVersion());
            // The timestamp is taken when export runs, in the JVM's default time zone and with no
            // zone or offset in the text.
            rootElement.setAttribute(ExportConstants.TAG_DATE, getCurrentDateTime());
            rootElement.setAttribute(ExportConstants.TAG_LANGUAGE, "java");

            Element solutionElement = dom.createElement(ExportConstants.TAG_SOLUTION);
            // The solution element is attached before it is filled; DOM children serialize in
            // append order, so the call order below fixes the element order in the file.
            rootElement.appendChild(solutionElement);

            //Export solution level
            exportSolutionInfo(dom, solutionElement,true);

            //Export project level
            exportProjectInfo(dom, solutionElement);

            // Attaching the root makes it the document element, which the transformer serializes
            // below.
            dom.appendChild(rootElement);
            // Opening the stream creates or truncates the file before the transform runs, and
            // try-with-resources closes it even when the transform throws, so a failed write can
            // leave a partial file behind.
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // Adds line breaks between elements; the indent width is left to the transformer
                // implementation.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                // Sets both the encoding named in the XML declaration and the encoding used for
                // the written bytes.
                transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
                transformer.transform(new DOMSource(dom), new StreamResult(out));
            } catch (TransformerException | IOException te) {
                // Wrapping in an unchecked exception keeps the original cause and adds the target
                // path to the message.
                throw new IllegalStateException("XML Export: cannot write " + filePath, te);
            }
        } catch (ParserConfigurationException pce) {
            // Only printed to standard output; the caller gets no exception and no file is
            // written.
            System.out.println("XML Export: Error trying to instantiate DocumentBuilder " + pce);
        }
    }
    /**
     * Repeats the name and summary totals under the project element without path or commit hash,
     * then writes six sections in a fixed order: component, class and method metrics, then design,
     * implementation and architecture smells. A section element is written even when its list is
     * empty.
     */
    private void exportProjectInfo(Document dom, Element solutionElement){

        Element  projectElement= dom.createElement(ExportConstants.TAG_PROJECT);
        solutionElement.appendChild(projectElement);

        exportSolutionInfo(dom,projectElement,false);
        exportComponentMetrics(dom, projectElement);
        exportClassMetrics(dom, projectElement);
        exportMethodMetrics(dom, projectElement);
        exportDesignSmells(dom, projectElement);
        exportImplSmells(dom, projectElement);
        exportArchSmells(dom, projectElement);
    }
    /**
     * Each implementation smell becomes an element with name and description text children and an
     * entity child naming its package, type and method, so it is the only smell section that
     * locates a method.
     */
    private void exportImplSmells(Document dom, Element projectElement) {
        Element implSmellsElement = dom.createElement(ExportConstants.TAG_IMPLSMELLS);
        projectElement.appendChild(implSmellsElement);
        for(ImplementationSmell smell : implSmellList){

            Element implSmellElement = dom.createElement(ExportConstants.TAG_IMPLSMELL);

            Element smellNameElement = dom.createElement(ExportConstants.TAG_NAME);
            // Text nodes are escaped on serialization, so smell names or causes containing markup
            // characters stay plain text in the file.
            smellNameElement.appendChild(dom.createTextNode(smell.getSmellName()));
            implSmellElement.appendChild(smellNameElement);

            Element descriptionElement = dom.createElement(ExportConstants.TAG_DESCRIPTION);
            descriptionElement.appendChild(dom.createTextNode(smell.getCause()));
            implSmellElement.appendChild(descriptionElement);

            Element entityElement = dom.createElement(ExportConstants.TAG_ENTITY);
            implSmellElement.appendChild(entityElement);

            Element namespaceElement = dom.createElement(ExportConstants.TAG_COMPONENT);
            namespaceElement.appendChild(dom.createTextNode(smell.getPackageName()));
            entityElement.appendChild(namespaceElement);

            Element classElement = dom.createElement(ExportConstants.TAG_CLASS);
            classElement.appendChild(dom.createTextNode(smell.getTypeName()));
            entityElement.appendChild(classElement);


            Element methodElement = dom.createElement(ExportConstants.TAG_METHOD);
            methodElement.appendChild(dom.createTextNode(smell.getMethodName()));
            entityElement.appendChild(methodElement);

            // The smell element is attached to the section only after all its children exist,
            // keeping each entry complete in document order.
            implSmellsElement.appendChild(implSmellElement);
        }

    }

    /**
     * Method metrics are written as attributes rather than child elements; name, class and
     * component come from walking from the method to its parent type and that type's package, and
     * LOC, complexity and parameter count are written as decimal integers.
     */
    private void exportMethodMetrics(Document dom, Element projectElement) {

        Element methodMetricsElement = dom.createElement(ExportConstants.TAG_METHODMETRICS);
        projectElement.appendChild(methodMetricsElement);

        for(MethodMetrics metrics : methodMetricsList){

            Element methodMetricElement = dom.createElement(ExportConstants.TAG_METHODMETRIC);
            methodMetricElement.setAttribute(ExportConstants.TAG_NAME, metrics.getMethod().getName());
            methodMetricElement.setAttribute(ExportConstants.TAG_CLASS, metrics.getMethod().getParentType().getName());
            // Needs both the parent type and its package to be set, since the chain is
            // dereferenced without checks.
            methodMetricElement.setAttribute(ExportConstants.TAG_COMPONENT, metrics.getMethod().getParentType().getParentPkg().getName());
            methodMetricElement.setAttribute(ExportConstants.TAG_LOC, Integer.toString(metrics.getNumOfLines()));
            methodMetricElement.setAttribute(ExportConstants.TAG_CC, Integer.toString(metrics.getCyclomaticComplexity()));
            methodMetricElement.setAttribute(ExportConstants.TAG_PC, Integer.toString(metrics.getNumOfParameters()));

            methodMetricsElement.appendChild(methodMetricElement);
        }

    }

    /**
     * Reads the package metric fields directly, one element per entry added through AddPkgMetric.
     */
    private void exportComponentMetrics(Document dom, Element projectElement) {

        Element componentMetricsElement = dom.createElement(ExportConstants.TAG_COMPONENTMETRICS);
        projectElement.appendChild(componentMetricsElement);

        for(PackageMetrics metrics : this.packageMetrics){
            Element componentMetricElement = dom.createElement(ExportConstants.TAG_COMPONENTMETRIC);
            componentMetricElement.setAttribute(ExportConstants.TAG_NAME, metrics.PkgName);
            componentMetricElement.setAttribute(ExportConstants.TAG_LOC, Integer.toString(metrics.LOC));
            // String.format uses the default locale, so the decimal separator can be a comma on
            // some systems; a density of 0.456 is written as "0.46".
            componentMetricElement.setAttribute(ExportConstants.TAG_SMELLDENSITY, String.format("%.2f", metrics.ArchSmellDensity));
            // Written as given, with no formatting or splitting.
            componentMetricElement.setAttribute(ExportConstants.TAG_DEPENDENT_COMPONENTS, metrics.OutgoingDependencies);

            componentMetricsElement.appendChild(componentMetricElement);


        }

    }

    /**
     * Each type metric becomes one element with fourteen attributes, where LCOM has two decimals
     * and the rest are integers.
     */
    private void exportClassMetrics(Document dom, Element projectElement) {

        Element classMetricsElement = dom.createElement(ExportConstants.TAG_CLASSMETRICS);
        projectElement.appendChild(classMetricsElement);

        for(TypeMetrics metrics : this.typeMetricsList){
            Element classMetricElement = dom.createElement(ExportConstants.TAG_CLASSMETRIC);
            classMetricElement.setAttribute(ExportConstants.TAG_NAME, metrics.getType().getName());
            classMetricElement.setAttribute(ExportConstants.TAG_COMPONENT, metrics.getType().getParentPkg().getName());
            classMetricElement.setAttribute(ExportConstants.TAG_DIT, Integer.toString(metrics.getInheritanceDepth()));
            classMetricElement.setAttribute(ExportConstants.TAG_FANIN, Integer.toString(metrics.getNumOfFanInTypes()));
            classMetricElement.setAttribute(ExportConstants.TAG_FANOUT, Integer.toString(metrics.getNumOfFanOutTypes()));
            classMetricElement.setAttribute(ExportConstants.TAG_LCOM, String.format("%.2f", metrics.getLcom()));
            classMetricElement.setAttribute(ExportConstants.TAG_LOC, Integer.toString(metrics.getNumOfLines()));
            classMetricElement.setAttribute(ExportConstants.TAG_NC,Integer.toString( metrics.getNumOfChildren()));
            classMetricElement.setAttribute(ExportConstants.TAG_NOF, Integer.toString(metrics.getNumOfFields()));
            classMetricElement.setAttribute(ExportConstants.TAG_NOM,Integer.toString( metrics.getNumOfMethods()));
            classMetricElement.setAttribute(ExportConstants.TAG_NOP, "0");
            classMetricElement.setAttribute(ExportConstants.TAG_NOPF, Integer.toString(metrics.getNumOfPublicFields()));
            classMetricElement.setAttribute(ExportConstants.TAG_NOPM, Integer.toString(metrics.getNumOfPublicMethods()));
            classMetricElement.setAttribute(ExportConstants.TAG_WMC,Integer.toString( metrics.getWeightedMethodsPerClass()));

            classMetricsElement.appendChild(classMetricElement);


        }
    }

    /**
     * Each design smell gets a key attribute, name and description text, and an entity naming its
     * package and type only, with no method.
     */
    private void exportDesignSmells(Document dom, Element projectElement){

        Element designSmellsElement = dom.createElement(ExportConstants.TAG_DESIGNSMELLS);
        projectElement.appendChild(designSmellsElement);

        for(DesignSmell smell : this.designSmellList){

            Element designSmellElement = dom.createElement(ExportConstants.TAG_DESIGNSMELL);
                // The key is the smell name with plain spaces removed, so "Feature Envy" becomes
                // "FeatureEnvy"; tabs and other whitespace are kept.
                designSmellElement.setAttribute(ExportConstants.TAG_KEY, smell.getSmellName().replace(" ", ""));

            Element smellNameElement = dom.createElement(ExportConstants.TAG_NAME);
            smellNameElement.appendChild(dom.createTextNode(smell.getSmellName()));
            designSmellElement.appendChild(smellNameElement);

            Element descriptionElement = dom.createElement(ExportConstants.TAG_DESCRIPTION);
            // The description comes from getcauseName here, while the other smell kinds use
            // getCause.
            descriptionElement.appendChild(dom.createTextNode(smell.getcauseName()));
            designSmellElement.appendChild(descriptionElement);

            Element entityElement = dom.createElement(ExportConstants.TAG_ENTITY);
            designSmellElement.appendChild(entityElement);

            Element namespaceElement = dom.createElement(ExportConstants.TAG_COMPONENT);
            namespaceElement.appendChild(dom.createTextNode(smell.getPackageName()));
            entityElement.appendChild(namespaceElement);

            Element classElement = dom.createElement(ExportConstants.TAG_CLASS);
            classElement.appendChild(dom.createTextNode(smell.getTypeName()));
            entityElement.appendChild(classElement);

            designSmellsElement.appendChild(designSmellElement);
        }
    }

    /**
     * Each architecture smell gets a key built like the design smell key, name and description
     * text, and an entity that names a package and a project instead of a type.
     */
    private void exportArchSmells(Document dom, Element projectElement){

        Element archSmellsElement = dom.createElement(ExportConstants.TAG_ARCHSMELLS);
        projectElement.appendChild(archSmellsElement);

        for(ArchitectureSmell smell : this.architectureSmellList){
            Element archSmellElement = dom.createElement(ExportConstants.TAG_ARCHSMELL);
            archSmellElement.setAttribute(ExportConstants.TAG_KEY, smell.getSmellName().replace(" ", ""));

            Element smellNameElement = dom.createElement(ExportConstants.TAG_NAME);
            smellNameElement.appendChild(dom.createTextNode(smell.getSmellName()));
            archSmellElement.appendChild(smellNameElement);

            Element descriptionElement = dom.createElement(ExportConstants.TAG_DESCRIPTION);
            descriptionElement.appendChild(dom.createTextNode(smell.getCause()));
            archSmellElement.appendChild(descriptionElement);

            Element entityElement = dom.createElement(ExportConstants.TAG_ENTITY);
            archSmellElement.appendChild(entityElement);

            Element namespaceElement = dom.createElement(ExportConstants.TAG_COMPONENT);
            namespaceElement.appendChild(dom.createTextNode(smell.getPackageName()));
            entityElement.appendChild(namespaceElement);

            // Reuses the project tag inside the entity, so the name project also appears here as a
            // text-only child, apart from the section container.
            Element prjElement = dom.createElement(ExportConstants.TAG_PROJECT);

            prjElement.appendChild(dom.createTextNode(smell.getProjectName()));
            entityElement.appendChild(prjElement);

            //TODO responsible classes???
            Element responsibleClassesElement = dom.createElement(ExportConstants.TAG_RESPONSIBLE_CLASSES);
            responsibleClassesElement.appendChild(dom.createTextNode(ExportConstants.TAG_NA));
            archSmellElement.appendChild(responsibleClassesElement);


            archSmellsElement.appendChild(archSmellElement);


        }

    }

    /**
     * The flag selects the level: true for the solution element adds the source path and commit
     * hash after the name, and false for the project element skips them. Everything after that
     * comes from summaryObj, so both levels carry identical totals.
     */
    private void exportSolutionInfo(Document dom, Element solutionElement,boolean isSolution){

        Element projectNameElement = dom.createElement(ExportConstants.TAG_NAME);
        projectNameElement.appendChild(dom.createTextNode(this.projectName));
        solutionElement.appendChild(projectNameElement);

        if (isSolution) {

            Element pathElement = dom.createElement(ExportConstants.TAG_PATH);
            pathElement.appendChild(dom.createTextNode(this.sourceCodePath));
            solutionElement.appendChild(pathElement);

            Element hashElement = dom.createElement(ExportConstants.TAG_COMMIT_HASH);
            hashElement.appendChild(dom.createTextNode(this.commitHash));
            solutionElement.appendChild(hashElement);

        }

        Element LOCElement = dom.createElement(ExportConstants.TAG_LOC);
        // Totals are taken from the summary fields as they stand and are not recounted from the
        // lists held by this class.
        LOCElement.appendChild(dom.createTextNode(Integer.toString(summaryObj.totalLOC)));
        solutionElement.appendChild(LOCElement);

        Element NSElement = dom.createElement(ExportConstants.TAG_COMPONENTCOUNT);
        NSElement.appendChild(dom.createTextNode(Integer.toString(summaryObj.noOfPackages)));
        solutionElement.appendChild(NSElement);

        Element classElement = dom.createElement(ExportConstants.TAG_TYPECOUNT);
        classElement.appendChild(dom.createTextNode(Integer.toString(summaryObj.noOfClasses)));
        solutionElement.appendChild(classElement);

        Element methodElement = dom.createElement(ExportConstants.TAG_METHODCOUNT);
        methodElement.appendChild(dom.createTextNode(Integer.toString(summaryObj.noOfMethods)));
        solutionElement.appendChild(methodElement);

        Element smellDensityElement = dom.createElement(ExportConstants.TAG_SMELLDENSITY);
        // Formatted to two decimals with the default locale, the same way as the per-package
        // density.
        smellDensityElement.appendChild(dom.createTextNode(String.format("%.2f", summaryObj.SmellDensityArch)));
        solutionElement.appendChild(smellDensityElement);

        Element codeDuplicationElement = dom.createElement(ExportConstants.TAG_CODE_DUPLICATION);
        codeDuplicationElement.appendChild(dom.createTextNode("-1"));
        solutionElement.appendChild(codeDuplicationElement);

        Element metricVoilationsElement = dom.createElement(ExportConstants.TAG_METRIC_VOILATIONS);
        metricVoilationsElement.appendChild(dom.createTextNode("-1"));
        solutionElement.appendChild(metricVoilationsElement);

        Element totalArchSmellCountElement = dom.createElement(ExportConstants.TAG_ARCH_SMELL_COUNT);
        // The three smell counts come from the summary rather than from the sizes of the smell
        // lists written below.
        totalArchSmellCountElement.appendChild(dom.createTextNode(Integer.toString(summaryObj.TotalArchSmells)));
        solutionElement.appendChild(totalArchSmellCountElement);

        Element totalDesignSmellCountElement = dom.createElement(ExportConstants.TAG_DESIGN_SMELL_COUNT);
        totalDesignSmellCountElement.appendChild(dom.createTextNode(Integer.toString(summaryObj.TotalDesignSmells)));
        solutionElement.appendChild(totalDesignSmellCountElement);

        Element totalImplSmellCountElement = dom.createElement(ExportConstants.TAG_IMPL_SMELL_COUNT);
        totalImplSmellCountElement.appendChild(dom.createTextNode(Integer.toString(summaryObj.TotalImplSmells)));
        solutionElement.appendChild(totalImplSmellCountElement);

    }

    /**
     * Produces day-month-year with a 24-hour clock and seconds, for example two-digit day and
     * month separated by dashes followed by HH:mm:ss.
     */
    private String getCurrentDateTime(){
        LocalDateTime dateTime = LocalDateTime.now();
        DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        return dateTime.format(myFormatObj);
    }

    /**
     * Copies the elements into the internal list, so later changes to the caller's list do not
     * affect the export; a null list throws NullPointerException from addAll.
     */
    public void addArchSmell(List<ArchitectureSmell> architectureSmells){
        this.architectureSmellList.addAll(architectureSmells);
    }

    public void addDesignSmells(List<DesignSmell> designSmells) {
        this.designSmellList.addAll(designSmells);
    }
    
    /**
     * A null entry is stored as is and makes export throw NullPointerException when its fields are
     * read.
     */
    public void AddPkgMetric(PackageMetrics metrics){
    	this.packageMetrics.add(metrics);
    }

    /**
     * Stores the metric object itself, so its values are read at export time, not at the time of
     * this call.
     */
    public void addTypeMetric(TypeMetrics metrics) {
        this.typeMetricsList.add(metrics);
    }

    public void addImplSmells(List<ImplementationSmell> implementationSmells) {
        this.implSmellList.addAll(implementationSmells);
    }

    /**
     * The method's parent type and package must be reachable by export time, because
     * exportMethodMetrics walks that chain.
     */
    public void addMethodMetric(MethodMetrics metrics) {
        this.methodMetricsList.add(metrics);
    }

    public void addTestabilitySmells(List<TestabilitySmell> testabilitySmells) {
        this.testabilitySmellList.addAll(testabilitySmells);
    }
}
