/*
 * Copies the nodes, ways and relations of an input OSMContainer into a single output container
 * when their tags pass an include/exclude substring test. Each element kind is filtered only if
 * its affect flag is set. Through HasOutput, a pipeline calls resetOutputContainer and then
 * prepareOutputContainer, which runs filter() and marks the output ready. filter() itself adds to
 * the output without clearing it.
 */
package com.quavorio.rgis.view.filter;

import com.quavorio.rgis.model.Node;
import com.quavorio.rgis.model.OSMContainer;
import com.quavorio.rgis.model.OSMRelation;
import com.quavorio.rgis.model.Tags;
import com.quavorio.rgis.model.Way;

public class Filter implements HasOutput {

    /**
     * These are substring patterns. A null or empty array means that test is skipped.
     */
    protected String[] included;
    protected String[] excluded;
    protected boolean affectNodes;
    protected boolean affectWays;
    protected boolean affectRelations;
    protected OSMContainer inputContainer;
    protected OSMContainer outputContainer = new OSMContainer();
    /**
     * Both flags are derived from included and excluded at the start of filter() and then read by
     * pass(). A pass() call made before any filter() run sees both as false.
     */
    protected boolean checkInclude;
    protected boolean checkExclude;
    /**
     * Set by prepareOutputContainer, cleared by resetOutputContainer.
     */
    protected boolean outputFilled;

    /**
     * inputContainer must be set before this runs. Element kinds whose flag is off are neither
     * inspected nor copied.
     */
    public void filter() {
        checkInclude = (included != null) && included.length > 0;
        checkExclude = (excluded != null) && excluded.length > 0;
        if (affectNodes) {
            for (Node node : inputContainer.getNodes().values()) {
                if (pass(node.getTags())) {
                    outputContainer.put(node);
                }
            }
        }
        if (affectWays) {
            for (Way way : inputContainer.getWays().values()) {
                if (pass(way.getTags())) {
                    outputContainer.put(way);
                }
            }
        }
        if (affectRelations) {
            for (OSMRelation relation : inputContainer.getRelations().values()) {
                if (pass(relation.getTags())) {
                    outputContainer.put(relation);
                }
            }
        }
    }

    public boolean isAffectNodes() {
        return affectNodes;
    }

    public boolean isAffectWays() {
        return affectWays;
    }

    public boolean isAffectRelations() {
        return affectRelations;
    }

    public void setAffectNodes(boolean affectNodes) {
        this.affectNodes = affectNodes;
    }

    public void setAffectWays(boolean affectWays) {
        this.affectWays = affectWays;
    }

    public void setAffectRelations(boolean affectRelations) {
        this.affectRelations = affectRelations;
    }

    public String[] getExcludedTags() {
        return excluded;
    }

    public String[] getIncludedTags() {
        return included;
    }

    public void setIncluded(String[] included) {
        this.included = included;
    }

    public void setExcluded(String[] excluded) {
        this.excluded = excluded;
    }

    public void setInputContainer(OSMContainer inputContainer) {
        this.inputContainer = inputContainer;
    }

    /**
     * Wraps the single output in a new one-element array on each call. Its length matches
     * getOutputContainerLabel, which callers index in parallel.
     */
    public OSMContainer[] getOutputContainer() {
        return new OSMContainer[] {outputContainer};
    }

    @Override
    public String[] getOutputContainerLabel() {
        return new String[] {"Out->"};
    }

    /**
     * True once prepareOutputContainer has run, even when nothing passed.
     */
    @Override
    public boolean outputContainerFilled() {
        return outputFilled;
    }

    /**
     * Empties the output so the next prepareOutputContainer starts from nothing.
     */
    @Override
    public void resetOutputContainer() {
        outputContainer.clear();
        outputFilled = false;
    }

    /**
     * Runs filter() (Switch's own when this is a Switch) and marks the output filled.
     */
    @Override
    public void prepareOutputContainer() throws LoopException {
        filter();
        outputFilled = true;
    }

    public OSMContainer getInputContainer() {
        return inputContainer;
    }

    /**
     * Exclusion is tested first, so a tag string matching both lists is rejected. With included
     * {"shop"} and excluded {"closed"}, a tag "shop=closed" fails, "shop=bakery" passes, and tags
     * containing neither fail. With no include list, anything not excluded passes.
     */
    public boolean pass(Tags tags) {
        // Elements without tags pass only when there is no include list.
        if (tags == null) {
            if (checkInclude) {
                return false;
            } else {
                return true;
            }
        }
        try {
            if (checkExclude) {
                for (String tag : tags.tagList()) {
                    for (String excluded1 : excluded) {
                        if (tag.contains(excluded1)) {
                            return false;
                        }
                    }
                }
            }
            if (checkInclude) {
                for (String tag : tags.tagList()) {
                    for (String included1 : included) {
                        if (tag.contains(included1)) {
                            return true;
                        }
                    }
                }
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // Any exception while reading the tags prints them to standard error and rejects the
            // element.
            System.err.println("tags: " + tags);
            return false;
        }
    }

}
