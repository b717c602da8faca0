/*
 * Variant of Filter that splits the input instead of only selecting from it. For each affected
 * kind, elements that pass the tag test go to the output container and the rest go to a second
 * container. Both containers are cleared first, so each run replaces the previous result.
 */
package com.quavorio.rgis.view.filter;

import com.quavorio.rgis.model.Node;
import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.model.OSMRelation;
import com.quavorio.rgis.model.Way;

public class Switch extends Filter{
    /**
     * Holds the rejected elements. It is reachable only through getOutsorted, because
     * getOutputContainer still returns only the matches.
     */
    OSMContainer sortedOut = new OSMContainer();

    /**
     * Elements of kinds whose affect flag is off end up in neither container.
     */
    @Override
    public void filter() {
        sortedOut.clear();
        outputContainer.clear();
        checkInclude = included!=null && included.length>0;
        checkExclude = excluded!=null && excluded.length>0;
        if(affectNodes){
            for(Node node:inputContainer.getNodes().values()){
                if(pass(node.getTags())){
                    outputContainer.put(node);
                }else{
                    sortedOut.put(node);
                }
            }
        }
        if(affectWays){
            for(Way way:inputContainer.getWays().values()){
                if(pass(way.getTags())){
                    outputContainer.put(way);
                }else{
                    sortedOut.put(way);
                }
            }
        }
        if(affectRelations){
            for(OSMRelation relation:inputContainer.getRelations().values()){
                if(pass(relation.getTags())){
                    outputContainer.put(relation);
                }else{
                    sortedOut.put(relation);
                }
            }
        }
    }

    public OSMContainer getMatches() {
        return outputContainer;
    }

    public OSMContainer getOutsorted() {
        return sortedOut;
    }

}
