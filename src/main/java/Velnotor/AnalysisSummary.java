/*
 * Gathers project-wide counts and smell tallies for a list of packages and renders them as one
 * text line. prepare resets the package, class, method and LOC counts and hands this object to
 * each package's populateAnalysisSummary. It then tallies architecture smells by name from the
 * package-to-smell map and computes the totals and density. toString reads these fields, so its
 * values reflect the last prepare.
 */
package Velnotor;

import Velnotor.smells.models.ArchitectureSmell;
import Velnotor.sourceModel.SM_Package;

import java.util.List;
import java.util.Map;

public class AnalysisSummary {
    /**
     * Needs an entry for each package in packageList, since populateArchSmellsSummary iterates the
     * list it looks up for each one.
     */
    private final Map<SM_Package, List<ArchitectureSmell>> archSmellMapping;

    public int GodCom; //God Component
    public int ScaFun; //Scattered Functionality
    public int UnsDep; //Unstable Dependency
    public int CycDep; //Cyclic Dependency
    public int AmbInt; // Ambiguous Interface
    public int DenStr; // Dense Structure
    public int FeaCon; //Feature Concentration

    /**
     * computeTotal sums the twenty counters from UnnAbs to WidHie into TotalDesignSmells; the four
     * after WidHie are in neither that sum nor toString.
     */
    public int UnnAbs;
    public int ImpAbs;
    public int DupAbs;
    public int UnutAbs;
    public int MulAbs;
    public int FeaEvy;
    public int UxpEnc;
    public int DefEnc;
    public int CycMod;
    public int HubMod;
    public int InsMod;
    public int BroMod;
    public int BroHie;
    public int MisHie;
    public int UnfHie;
    public int RebHie;
    public int CycHie;
    public int DeeHie;
    public int MulHie;
    public int WidHie;
    public int hwDep;
    public int glSate;
    public int excDep;
    public int ldmVln;

    /**
     * computeTotal sums AbsFunc through MisDflt into TotalImplSmells; the counters from AssRlt on
     * are in neither that sum nor toString.
     */
    public int AbsFunc;
    public int ComCond;
    public int ComMeth;
    public int LngIden;
    public int EmpCatc;
    public int LngMeth;
    public int LngParm;
    public int LngStmt;
    public int MgcNum;
    public int MisDflt;
    public int AssRlt;
    public int MisAss;
    public int EmpTst;
    public int IgnTst;
    public int ConInit;
    public int EgrTst;
    public int ExpHdl;
    public int CondTstLgc;


    private List<SM_Package> packageList;
    public int noOfPackages;
    public int noOfClasses;
    public int noOfMethods;
    public int totalLOC;
    /**
     * Architecture smells per 1000 lines of code.
     */
    public float SmellDensityArch;
    public int TotalArchSmells;
    public int TotalDesignSmells;
    public int TotalImplSmells;

    // constructor
    public AnalysisSummary(List<SM_Package> packageList, Map<SM_Package, List<ArchitectureSmell>> archSmellMapping) {
        this.packageList = packageList;
        this.archSmellMapping = archSmellMapping;
    }

    // methods
    public void prepare() {
        // Only these four counts are zeroed here. The smell counters keep their values, so
        // populateArchSmellsSummary adds to whatever they held, and the architecture totals match
        // the map only after a single prepare per instance.
        noOfPackages = packageList.size();
        noOfClasses = 0;
        noOfMethods = 0;
        totalLOC = 0;
        for (SM_Package pkg: packageList) {
            pkg.populateAnalysisSummary(this);
        }

        populateArchSmellsSummary();
        // Runs last because the totals read both the package-filled counts and the architecture
        // tallies.
        computeTotal();
    }

    private void computeTotal() {
        TotalArchSmells = CycDep + GodCom + AmbInt + DenStr + FeaCon + ScaFun + UnsDep;
        if (totalLOC > 0) {
            // For example, 6 architecture smells over 12000 lines give 6000/12000 = 0.5; a LOC of
            // zero or less gives 0 rather than dividing by zero.
            SmellDensityArch = ((float)TotalArchSmells * 1000) / totalLOC;
        }
        else {
            SmellDensityArch = 0;
        }
        TotalDesignSmells = UnnAbs + ImpAbs + DupAbs +  UnutAbs + MulAbs + FeaEvy + UxpEnc + DefEnc + CycMod +
                HubMod + InsMod + BroMod + BroHie + MisHie + UnfHie + RebHie + CycHie + DeeHie + MulHie + WidHie;
        TotalImplSmells = AbsFunc + ComCond + ComMeth + LngIden + EmpCatc + LngMeth + LngParm + LngStmt + MgcNum + MisDflt;
    }

    private void populateArchSmellsSummary() {
        for (SM_Package pkg: packageList) {
            List<ArchitectureSmell> list = archSmellMapping.get(pkg);
            for (ArchitectureSmell smell : list) {
                // Matches the exact smell name; any other name falls to the empty default and is
                // not counted.
                switch (smell.getSmellName()){
                    case "Cyclic Dependency":
                        CycDep++;
                        break;
                    case "God Component":
                        GodCom++;
                        break;
                    case "Ambiguous Interface":
                        AmbInt++;
                        break;
                    case "Dense Structure":
                        DenStr++;
                        break;
                    case "Feature Concentration":
                        FeaCon++;
                        break;
                    case "Scattered Functionality":
                        ScaFun++;
                        break;
                    case "Unstable Dependency":
                        UnsDep++;
                        break;
                    default:
                }
            }
        }
    }

    @Override
    public String toString() {
        // Counters missing from the three helper strings are left out; each part after the first
        // starts with a comma, so the parts join into one list.
        return "NoOfPackages=" + noOfPackages +
                ", NoOfClasses=" + noOfClasses +
                ", NoOfMethods=" + noOfMethods +
                ", LOC=" + totalLOC +
                getArchSmellsSummary() +
                getDesignSmellsSummary() +
                getImplSmellsSummary();
    }

    private String getArchSmellsSummary() {
        return
                ", GodCom=" + GodCom +
                ", ScaFun=" + ScaFun +
                ", UnsDep=" + UnsDep +
                ", CycDep=" + CycDep +
                ", FeaCon=" + FeaCon +
                ", AmbInt=" + AmbInt +
                ", DenStr=" + DenStr;
    }

    private String getImplSmellsSummary() {
        return
                ", AbsFunc=" + AbsFunc +
                ", ComCond=" + ComCond +
                ", ComMeth=" + ComMeth +
                ", LngIden=" + LngIden +
                ", EmpCatc=" + EmpCatc +
                ", LngMeth=" + LngMeth +
                ", LngParm=" + LngParm +
                ", LngStmt=" + LngStmt +
                ", MgcNum=" + MgcNum +
                ", MisDflt=" + MisDflt;
    }

    private String getDesignSmellsSummary() {
        return
                ", UnnAbs=" + UnnAbs +
                ", ImpAbs=" + ImpAbs +
                ", DupAbs=" + DupAbs +
                ", UnutAbs=" + UnutAbs +
                ", MulAbs=" + MulAbs +
                ", FeaEvy=" + FeaEvy +
                ", UxpEnc=" + UxpEnc +
                ", DefEnc=" + DefEnc +
                ", CycMod=" + CycMod +
                ", HubMod=" + HubMod +
                ", InsMod=" + InsMod +
                ", BroMod=" + BroMod +
                ", BroHie=" + BroHie +
                ", MisHie=" + MisHie +
                ", UnfHie=" + UnfHie +
                ", RebHie=" + RebHie +
                ", CycHie=" + CycHie +
                ", DeeHie=" + DeeHie +
                ", MulHie=" + MulHie +
                ", WidHie=" + WidHie;
    }

}
