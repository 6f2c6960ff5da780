/*
 * Holds one package's numbers, all set in the constructor: name, lines, architecture smell density
 * and the names of outgoing dependencies.
 */
package Velnotor.metrics;

import Velnotor.sourceModel.SM_Package;

import java.util.List;
import java.util.stream.Collectors;

public class PackageMetrics {

    public String PkgName;
    public int LOC;
    public float ArchSmellDensity;
    public String OutgoingDependencies;

    /**
     * The density is architecture smells per 1000 lines, 0 for a package of no lines.
     */
    public PackageMetrics(String name, int loc, int archSmellCount, List<SM_Package> associatedPackages) {
        this.PkgName = name;
        this.LOC = loc;
        // E.g. 3 smells in 1500 lines give 2.0; the float literal keeps the division from
        // truncating.
        this.ArchSmellDensity = loc == 0 ? 0 : archSmellCount * 1000f / loc;
        // Names are joined with "; ", so the text is empty when there are no associated packages.
        this.OutgoingDependencies = associatedPackages.stream().map(SM_Package::getName).collect(Collectors.joining("; "));
    }
}
