package ca.talralix.kdom;

import java.util.EventListener;

/**
 * The BiologicalDataSetListener is used to keep track of certain events
 * in the history of a BiologicalDataSet, including links being created,
 * batch links, locking and changes of the set's class.
 */

public interface BiologicalDataSetListener extends EventListener
{
    /**
     * linkCreated is executed when two objects are related.
     */

    public void linkCreated(BiologicalData source, BiologicalData target);

    /**
     * batchLinkStarted informs listeners at the start of a batch of links.
     */

    public void batchLinkStarted(BiologicalDataSet dataSet, BiologicalLinkDefinition def);

    /**
     * batchLinkEnded informs listeners at the end of a batch of links.
     */

    public void batchLinkEnded(BiologicalDataSet dataSet, BiologicalLinkDefinition def);

    /**
     * Lock changes report the data set concerned. setClassChanged receives only a Class and no
     * data set, so listeners must track which set they follow.
     */
    public void setLocked(BiologicalDataSet dataSet);

    public void setUnlocked(BiologicalDataSet dataSet);

    public void setClassChanged(Class cclass);
}
