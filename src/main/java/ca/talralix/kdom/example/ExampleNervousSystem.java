package ca.talralix.kdom.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalDataSet;
import ca.talralix.kdom.BiologicalField;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;
import ca.talralix.kdom.BiologicalNervousSystem;
import ca.talralix.kdom.InitializationAction;
import ca.talralix.kdom.UnsupportedNervousSystemOperationException;

/**
 * The example's data source: a tab-separated file with one line per gene-protein pair
 * (gene id, gene length, protein id, protein mass); lines starting with '#' are skipped.
 */
public class ExampleNervousSystem extends BiologicalNervousSystem
{
    /**
     * LinkedHashMap keeps the order of the file, so genes are populated in the order their ids
     * first appear.
     */
    private final Map _lengths = new LinkedHashMap();
    private final Map _masses = new LinkedHashMap();
    private final Map _proteins = new LinkedHashMap();

    /**
     * Reads the file.
     * @throws IOException if the file can't be read or a line has fewer than four columns.
     */
    public ExampleNervousSystem(File file) throws IOException
    {
        BufferedReader in = new BufferedReader(new FileReader(file));

        try
        {
            String line;
            while((line = in.readLine()) != null)
            {
                // Blank lines are skipped as well as comment lines.
                if(line.startsWith("#") || line.trim().length() == 0)
                {
                    continue;
                }

                // split drops trailing empty strings, so a line whose last columns are empty
                // counts fewer than four; columns past the fourth are ignored.
                String[] columns = line.split("\t");
                if(columns.length < 4)
                {
                    throw new IOException("Line '" + line + "' does not hold four columns.");
                }

                // When a gene or protein id repeats, the value on its last line wins.
                _lengths.put(columns[0], columns[1]);
                _masses.put(columns[2], columns[3]);
                if(!_proteins.containsKey(columns[0]))
                {
                    _proteins.put(columns[0], new ArrayList());
                }
                ((List) _proteins.get(columns[0])).add(columns[2]);
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Adds one gene per gene id of the file to the set.
     */
    public BiologicalDataSet populateSet(BiologicalDataSet set, Class data_type, InitializationAction action, boolean thread, boolean force) throws Exception
    {
        if(data_type != Gene.class)
        {
            throw new UnsupportedNervousSystemOperationException("Only genes can be populated.");
        }

        for(Iterator iter = _lengths.keySet().iterator(); iter.hasNext();)
        {
            set.add(BiologicalData.instance(Gene.class, iter.next()));
        }

        return set;
    }

    /**
     * Answers a gene's length and a protein's mass; a value that is not a number fails.
     */
    public Object requestInformation(BiologicalContainer data, BiologicalField field) throws Exception
    {
        if(data instanceof Gene && field.equals(Gene.FIELD_LENGTH))
        {
            // Fails when the gene's id is not in the file or its length is not a number.
            return Integer.valueOf((String) _lengths.get(data.getProperty(Gene.FIELD_ID)));
        }

        if(data instanceof Protein && field.equals(Protein.FIELD_MASS))
        {
            return Double.valueOf((String) _masses.get(data.getProperty(Protein.FIELD_ID)));
        }

        throw new UnsupportedNervousSystemOperationException("No " + field.getFieldID() + " for " + data);
    }

    /**
     * Links a gene to each protein the file pairs it with.
     */
    public boolean createConnection(BiologicalData connection, BiologicalLinkDefinition link_template) throws Exception
    {
        if(!(connection instanceof Gene))
        {
            throw new UnsupportedNervousSystemOperationException("Only genes are linked.");
        }

        List proteins = (List) _proteins.get(connection.getProperty(Gene.FIELD_ID));
        if(proteins == null)
        {
            // A gene with no pairs in the file gets no links.
            return false;
        }

        for(Iterator iter = proteins.iterator(); iter.hasNext();)
        {
            // One link per listed protein, in file order.
            BiologicalLink.instance(link_template, connection, BiologicalData.instance(Protein.class, iter.next()));
        }

        return true;
    }

    public Object requestGlobalInformation(Class container_class, String property_name) throws Exception
    {
        throw new UnsupportedNervousSystemOperationException("No global information.");
    }

    /**
     * A gene's length is not negative; the other fields have no restrictions.
     */
    public Collection requestFieldRestrictions(BiologicalField field) throws Exception
    {
        if(field.equals(Gene.FIELD_LENGTH))
        {
            // Lengths must be zero or more.
            return Collections.singletonList(new BiologicalField.NumericalMinimumRestriction(new Integer(0)));
        }

        return Collections.EMPTY_LIST;
    }

    protected boolean checkDataAvailable(Class c)
    {
        // Only these exact classes, not their subclasses.
        return c == Gene.class || c == Protein.class;
    }
}
