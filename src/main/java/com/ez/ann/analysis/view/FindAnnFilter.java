/*
 * Input filter for the annotation-finding analysis. Counting is enabled for every input, and a
 * count succeeds whenever the input collection is non-empty. Source-project inputs are judged here
 * from their project info, and every other input is left to the inherited check.
 */
package com.ez.ann.analysis.view;

import com.ez.ann.analysis.EZAnnotationsFilter;
import com.ez.internal.analysis.config.inputs.EZSourceProjectInputType;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.mainframe.model.ProjectType;

import java.util.Collection;
import java.util.Map;

/**
	This class allows for limiting the input selection based on count.
	Wazi Java projects running on a JVM off the mainframe are not accepted.
*/
public class FindAnnFilter extends EZAnnotationsFilter {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Vendor\n5737-B16\n\ufffd Copyright Example Vendor Inc. 2003, 2021.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";
	
  /**
		return true so that we attempt counting everywhere
	*/
	protected boolean checkCountResources() {
		return true;
	}
	
	/**
	 * A null or empty collection yields false, and any size of one or more yields true, so no
	 * upper limit is applied.
	 */
	protected boolean countResources(Collection inputs) {
		boolean result = false;
		
		if (inputs != null && inputs.size()>0) {
			result = true;
		} 
		
		return result;
	}

  @Override
  protected boolean isAcceptedInput(Object inpObj, Collection<Object> inputs) {

    boolean isAccepted = false;

    // Rejects a project only when it is javaWazi and its info says environment JVM and onMainframe
    // false; missing project info, an empty info map or either key absent all accept the project.
    if (inpObj instanceof EZSourceProjectInputType) {
      EZSourceProjectInputType pit = (EZSourceProjectInputType) inpObj;
      ProjectInfo pInfo = (ProjectInfo) pit.getProperty("PROJECT_INFO");
      if (pInfo != null) {
        Map<String, Object> info = pInfo.getInfo();
        if (info != null && !info.isEmpty() && info.containsKey("onMainframe") && info.containsKey("environment")) {
          Boolean onMainframe = (Boolean) info.get("onMainframe");
          String environment = (String) info.get("environment");
          // Example: environment JVM, onMainframe false and type javaWazi give false; the same
          // project with onMainframe true gives true.
          if ("JVM".equals(environment) && !onMainframe && ProjectType.javaWazi.equals(pInfo.getType())) {
            isAccepted = false;
          } else {
            isAccepted = true;
          }
        } else {
          isAccepted = true;
        }
      } else {
        isAccepted = true;
      }
    }

    // Source-project inputs never reach the inherited check, so its rules do not apply to them.
    if (!(inpObj instanceof EZSourceProjectInputType)) {
      isAccepted = super.isAcceptedInput(inpObj, inputs);
      }
    
    return isAccepted;
  }

  

}
