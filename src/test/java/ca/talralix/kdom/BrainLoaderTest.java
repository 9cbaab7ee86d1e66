/*
 * Compiles two classes at run time from source strings: a Lipid data class, and a Coats glue link
 * from Lipid to Protein. Lipid is left in a class folder and Coats is packed into a jar. Both are
 * loaded with BiologicalBrain.loadKDOM, and the test checks the class loader, registration,
 * listener notifications, the listed class and jar files, and the glue definition. Finally the
 * brain is saved to a cache, and SecondRunner must report Coats back from that cache.
 */
package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

import ca.talralix.kdom.example.Protein;

/** Job 12: the brain loads KDOM classes from a class folder and a jar at run time. */
public class BrainLoaderTest
{
    /**
     * Package prefix for the fully qualified kdom names used inside the generated sources.
     */
    private static final String KDOM = "ca.talralix.kdom.";
    /**
     * Lipid mirrors Protein's shape, but its summary components return null.
     */
    private static final String LIPID = "package kdomload; public class Lipid extends " + KDOM + "BiologicalData {"
        + " public static final " + KDOM + "BiologicalField FIELD_ID = " + KDOM + "BiologicalField.createField(true, \"Lipid\", String.class, true);"
        + " public Lipid() {} public Lipid(Object id) throws " + KDOM + "BiologicalDuplicateException { super(id); }"
        + " public " + KDOM + "BiologicalAction[] getActions() { return new " + KDOM + "BiologicalAction[0]; }"
        + " public String identity() { return \"Lipid\"; }"
        + " public java.awt.Component getDataSummaryComponent(" + KDOM + "BiologicalGUIComponentDefinition g) { return null; }"
        + " public java.awt.Component getDataSummaryRenderingComponent(" + KDOM + "BiologicalGUIComponentDefinition g) { return null; } }";
    /**
     * Coats refers to kdomload.Lipid, so Lipid has to be compiled first and be on the class path
     * when Coats is compiled.
     */
    private static final String COATS = "package kdomload; import " + KDOM + "*; public class Coats extends EquivalentLink implements Glue {"
        + " static final GlueLinkDefinition[] DEFINITIONS = { (GlueLinkDefinition) GlueLinkDefinition.createDefinition(\"kdomload.Lipid\", \"ca.talralix.kdom.example.Protein\", \"coats\") };"
        + " public Coats(BiologicalLinkDefinition d, BiologicalData i, BiologicalData t) throws BiologicalDuplicateException { super(d, i, t); }"
        + " public Coats(BiologicalLinkDefinition d, BiologicalData i, BiologicalData t, BiologicalPropertyValue[] p) throws BiologicalDuplicateException { super(d, i, t, p); }"
        + " public Coats(BiologicalLinkDefinition d, BiologicalData i, BiologicalData t, BiologicalPropertyValue[] p, boolean s) throws BiologicalDuplicateException { super(d, i, t, p, s); }"
        + " public GlueLinkDefinition[] getGlueLinkDefinitions() { return DEFINITIONS; } }";

    /**
     * Writes the source into one temp folder, compiles it into another, and returns the output
     * folder; the test fails if javac's exit code is not 0. This needs a JDK, because
     * getSystemJavaCompiler returns null when no compiler is present.
     */
    private static File compile(String name, String source, String classpath) throws Exception
    {
        File src = Files.createTempDirectory("kdomsrc").toFile(), out = Files.createTempDirectory("kdom load").toFile();
        File file = new File(src, name + ".java");
        Files.write(file.toPath(), source.getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new String[] { "-cp", classpath, "-d", out.getPath(), file.getPath() }));
        return out;
    }

    @Test
    public void loadKDOMRegistersTheDataAndGlueClassesOfAFolderAndAJar() throws Exception
    {
        // Only Protein is registered beforehand, so Lipid can only come from loadKDOM.
        Fixtures.maps(new Class[] { Protein.class });
        // The compiled main classes are taken from target/classes, relative to the working
        // directory.
        String classes = new File("target/classes").getAbsolutePath();
        File folder = compile("Lipid", LIPID, classes);
        // Coats needs both the kdom classes and the freshly compiled Lipid folder on its class
        // path.
        File coats = compile("Coats", COATS, classes + File.pathSeparator + folder.getPath());
        // The jar's name, like the output folder's name, contains a space.
        File jar = File.createTempFile("kdom load", ".jar");
        jar.deleteOnExit();
        // The jar holds only Coats.class, at its package path; Lipid stays in the folder, so
        // loading Coats from the jar depends on Lipid from the folder.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry("kdomload/Coats.class"));
        out.write(Files.readAllBytes(new File(coats, "kdomload/Coats.class").toPath()));
        out.close();
        // Collects the names of the data classes the brain announces; this listener is never
        // removed.
        final List added = new ArrayList();
        BiologicalBrain.addBiologicalBrainListener(new BiologicalBrainListener()
        {
            public void dataClassAdded(Class c)
            {
                added.add(c.getName());
            }
        });
        assertFalse(BiologicalBrain.isKDOMClassLoaded("kdomload.Lipid"));

        // The folder with Lipid is loaded before the jar whose Coats class refers to Lipid.
        BiologicalBrain.loadKDOM(folder);
        BiologicalBrain.loadKDOM(jar);

        Class lipid = BiologicalBrain.getKDOMClass("kdomload.Lipid");
        // Lipid must have been defined by the brain's own class loader, not by the test's loader.
        assertSame(BiologicalBrain.getBrainClassLoader(), lipid.getClassLoader());
        assertTrue(BiologicalBrain.isKDOMClassLoaded("kdomload.Coats"));
        assertTrue(Fixtures.list(BiologicalData.getRegisteredClasses()).contains(lipid));
        // Only Lipid is announced: Coats is a link class, and Protein was registered before the
        // listener was added.
        assertEquals(Fixtures.list(new Object[] { "kdomload.Lipid" }), added);
        // Class files are listed as file URLs with the class name appended after "#".
        assertTrue(Fixtures.list(BiologicalBrain.getAllKDOMClassFiles()).contains(new java.net.URL(new File(folder, "kdomload/Lipid.class").toURI() + "#kdomload.Lipid")));
        assertTrue(Fixtures.list(BiologicalBrain.getAllKDOMJarFiles()).contains(jar.toURI().toURL()));
        // The one glue definition from Lipid to Protein must resolve to the Coats class that was
        // loaded from the jar.
        BiologicalLinkDefinition[] glue = BiologicalLinkDefinition.getDefinitions(lipid, Protein.class);
        assertEquals(1, glue.length);
        assertSame(BiologicalBrain.getKDOMClass("kdomload.Coats"), glue[0].getLinkClass());

        File cache = File.createTempFile("kdom", ".xml");
        cache.deleteOnExit();
        // Saved under the code "brain-1"; the second run loads the cache with that same code.
        BiologicalBrain.saveCache(cache, "brain-1");
        // The expected output names Coats together with Protein, so the cache has to carry the
        // run-time loaded classes into the second run.
        assertEquals("registered true\nkdomload.Coats [" + Protein.class.getName() + " # Identifier[lcP|]]\n", SecondRunner.run(new String[] { "kdom", cache.getPath(), "brain-1" }));
    }
}
