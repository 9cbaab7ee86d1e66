package ca.talralix.kdom;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The registry behind the data: the class loader of the KDOM classes, the nervous system
 * of each data class, the link daemon, and the sets kept alive.
 */
public final class BiologicalBrain
{
    /** The class loader through which KDOM classes are loaded. */
    public static final URLClassLoader CLASS_LOADER = new KDOMClassLoader();

    /**
     * Keyed by the exact class; lookups walk up the superclass chain, so one entry also answers
     * for every subclass without its own entry.
     */
    private static final HashMap NERVOUS_SYSTEMS = new HashMap();
    /**
     * Sets are compared by identity, never by equals, so two equal but distinct sets are both
     * kept.
     */
    private static final ArrayList SETS = new ArrayList();
    /**
     * Maps a class name to its Class, or to null for a name a cache restored but not yet loaded;
     * containsKey, not the value, tells whether a name is known.
     */
    private static final HashMap KDOM_CLASSES = new HashMap();
    private static final ArrayList JAR_FILES = new ArrayList();
    private static final ArrayList CLASS_FILES = new ArrayList();
    private static final ArrayList LISTENERS = new ArrayList();
    private static BiologicalLinkDaemon __daemon = null;

    private BiologicalBrain()
    {
    }

    /**
     * A class loader whose parent is the library's own loader, to which jars and class folders are added.
     */
    private static final class KDOMClassLoader extends URLClassLoader
    {
        KDOMClassLoader()
        {
            // Parent-first delegation to the library's own loader, so classes in an added jar or
            // folder resolve the library's types to the same Class objects the library uses.
            super(new URL[0], BiologicalBrain.class.getClassLoader());
        }

        void addKDOM(URL url)
        {
            addURL(url);
        }
    }

    /**
     * Returns {@link #CLASS_LOADER}.
     */
    public static ClassLoader getBrainClassLoader()
    {
        return CLASS_LOADER;
    }

    /**
     * Registers the nervous system that answers for the class and its subclasses.
     */
    public static synchronized void registerNervousSystem(Class c, BiologicalNervousSystem ns)
    {
        NERVOUS_SYSTEMS.put(c, ns);
    }

    /**
     * Returns the nervous system registered for the class or its nearest registered superclass,
     * or null when there is none.
     */
    public static synchronized BiologicalNervousSystem getNervousSystem(Class c)
    {
        // Ends when getSuperclass returns null (past Object, or at once for an interface);
        // interfaces are never searched.
        for(; c != null; c = c.getSuperclass())
        {
            BiologicalNervousSystem ns = (BiologicalNervousSystem) NERVOUS_SYSTEMS.get(c);

            if(ns != null)
            {
                return ns;
            }
        }

        return null;
    }

    /**
     * Returns the nervous system registered for the class of the data, or null.
     */
    public static BiologicalNervousSystem getNervousSystem(BiologicalContainer data)
    {
        return getNervousSystem(data.getClass());
    }

    /**
     * Returns the brain's link daemon, made on first use.
     */
    public static synchronized BiologicalLinkDaemon getLinkDaemon()
    {
        if(__daemon == null)
        {
            __daemon = new BiologicalLinkDaemon();
        }

        return __daemon;
    }

    /**
     * Keeps the set alive in the brain.
     */
    public static synchronized void addSet(BiologicalDataSet set)
    {
        if(!containsSet(set))
        {
            SETS.add(set);
        }
    }

    /**
     * Stops keeping the set.
     */
    public static synchronized void removeSet(BiologicalDataSet set)
    {
        // Walks backwards so removing an index does not skip the next entry; every occurrence of
        // the set is removed.
        for(int i = SETS.size() - 1; i >= 0; i--)
        {
            if(SETS.get(i) == set)
            {
                SETS.remove(i);
            }
        }
    }

    /**
     * Returns whether the brain keeps the set.
     */
    public static synchronized boolean containsSet(BiologicalDataSet set)
    {
        for(int i = 0; i < SETS.size(); i++)
        {
            if(SETS.get(i) == set)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a listener told of each data class that {@link #loadKDOM(File)} registers.
     */
    public static synchronized void addBiologicalBrainListener(BiologicalBrainListener listener)
    {
        LISTENERS.add(listener);
    }

    /**
     * Loads a jar or a class folder through the brain's class loader, registers each concrete
     * data class and each glue link class in it, and tells the listeners of each data class added.
     * @throws IOException if the file can't be read or a class in it can't be loaded.
     */
    public static synchronized void loadKDOM(File file) throws IOException
    {
        final ArrayList names = new ArrayList();

        if(file.isDirectory())
        {
            findClassFiles(file, "", names);
        }
        else
        {
            findJarClasses(file, names);
            // A jar is recorded as one URL; files of a class folder are recorded one by one while
            // the folder is scanned.
            JAR_FILES.add(toURL(file));
        }

        ((KDOMClassLoader) CLASS_LOADER).addKDOM(toURL(file));

        final ArrayList classes = new ArrayList();
        for(Iterator iter = names.iterator(); iter.hasNext();)
        {
            String name = (String) iter.next();

            try
            {
                // Loaded without running static initializers.
                Class c = Class.forName(name, false, CLASS_LOADER);

                KDOM_CLASSES.put(name, c);
                classes.add(c);
            }
            catch(ClassNotFoundException ex)
            {
                // The first class that can't be loaded aborts the whole load: names loaded before
                // it stay known and the URL stays on the loader, but nothing from this file is
                // registered, since registering starts only in the next loop.
                throw new IOException(ex.getMessage());
            }
        }

        for(Iterator iter = classes.iterator(); iter.hasNext();)
        {
            Class c = (Class) iter.next();

            // Only interfaces declared directly on the class count, so a class that gets Glue
            // through a superclass or a subinterface is not taken as glue. Glue classes are
            // registered even when abstract, and listeners are not told of them.
            if(Arrays.asList(c.getInterfaces()).contains(Glue.class))
            {
                BiologicalData.registerClass(c);
            }
            else if(BiologicalData.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()) && BiologicalData.registerClass(c))
            {
                for(int i = 0; i < LISTENERS.size(); i++)
                {
                    ((BiologicalBrainListener) LISTENERS.get(i)).dataClassAdded(c);
                }
            }
        }
    }

    /**
     * Makes a jar, or a class file named by its URL's reference, that a class graph cache names
     * reachable through {@link #CLASS_LOADER} again, and knows its classes by name, without registering them.
     */
    static synchronized void restoreKDOM(URL url) throws IOException
    {
        // A reference is present only for a class file URL, where it holds the class name, as
        // built while scanning a folder.
        final String name = url.getRef();
        final ArrayList names = new ArrayList();

        if(name == null)
        {
            findJarClasses(toFile(url), names);
            JAR_FILES.add(url);
            ((KDOMClassLoader) CLASS_LOADER).addKDOM(url);
        }
        else
        {
            File root = toFile(url);
            // Climbs one folder per dot-separated part, e.g. /k/a/b/C.class with reference "a.b.C"
            // has three parts, giving root /k.
            for(int i = name.split("\\.").length; i > 0; i--)
            {
                root = root.getParentFile();
            }

            names.add(name);
            CLASS_FILES.add(url);
            ((KDOMClassLoader) CLASS_LOADER).addKDOM(toURL(root));
        }

        for(Iterator iter = names.iterator(); iter.hasNext();)
        {
            // Null marks the name as known but not yet loaded; getKDOMClass loads it on first
            // request.
            KDOM_CLASSES.put(iter.next(), null);
        }
    }

    private static void findJarClasses(File file, ArrayList names) throws IOException
    {
        JarFile jar = new JarFile(file);

        try
        {
            for(Enumeration entries = jar.entries(); entries.hasMoreElements();)
            {
                String name = ((JarEntry) entries.nextElement()).getName();

                if(name.endsWith(".class"))
                {
                    // Strips ".class" (six characters) and turns the path into a binary name, e.g.
                    // "a/b/C$D.class" gives "a.b.C$D".
                    names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
        }
        finally
        {
            jar.close();
        }
    }

    private static void findClassFiles(File dir, String prefix, ArrayList names) throws IOException
    {
        File[] files = dir.listFiles();

        for(int i = 0; i < files.length; i++)
        {
            String name = files[i].getName();

            if(files[i].isDirectory())
            {
                // The prefix gains one package part per folder level, so root/a/b/C.class is named
                // "a.b.C".
                findClassFiles(files[i], prefix + name + ".", names);
            }
            else if(name.endsWith(".class"))
            {
                names.add(prefix + name.substring(0, name.length() - 6));

                // Resolving "#name" against the file URL keeps its path and sets the class name as
                // its reference, the form restoreKDOM reads back.
                CLASS_FILES.add(new URL(toURL(files[i]), "#" + prefix + name.substring(0, name.length() - 6)));
            }
        }
    }

    private static URL toURL(File file) throws MalformedURLException
    {
        return file.getAbsoluteFile().toURI().toURL();
    }

    /**
     * Returns the file of a <code>file:</code> URL, its escaped characters (a space, say) decoded.
     */
    static File toFile(URL url)
    {
        // getFile leaves out the reference; going through URI decodes escapes such as %20.
        return new File(URI.create(url.getFile()).getPath());
    }

    /**
     * Returns whether {@link #loadKDOM(File)} loaded, or a cache restored, a class of that name.
     */
    public static synchronized boolean isKDOMClassLoaded(String name)
    {
        return KDOM_CLASSES.containsKey(name);
    }

    /**
     * Returns the class of that name that {@link #loadKDOM(File)} loaded, or a cache restored, or null.
     */
    public static synchronized Class getKDOMClass(String name)
    {
        // Loads on demand a name known only from a cache; on failure the entry stays null, so the
        // next call tries again.
        if(KDOM_CLASSES.containsKey(name) && KDOM_CLASSES.get(name) == null)
        {
            try
            {
                KDOM_CLASSES.put(name, Class.forName(name, false, CLASS_LOADER));
            }
            catch(ClassNotFoundException ex)
            {
                return null;
            }
        }

        return (Class) KDOM_CLASSES.get(name);
    }

    /**
     * Returns the <code>file:</code> URLs of the jars loaded.
     */
    public static synchronized URL[] getAllKDOMJarFiles()
    {
        return (URL[]) JAR_FILES.toArray(new URL[JAR_FILES.size()]);
    }

    /**
     * Returns the <code>file:</code> URLs of the class files loaded from folders, each with its class name as reference.
     */
    public static synchronized URL[] getAllKDOMClassFiles()
    {
        return (URL[]) CLASS_FILES.toArray(new URL[CLASS_FILES.size()]);
    }

    /**
     * Saves the registered class graph in the file, marked with the brain code.
     */
    public static void saveCache(File file, String code) throws IOException
    {
        BiologicalData.ClassNode.exportXML(file, code);
    }

    /**
     * Restores the class graph saved by {@link #saveCache(File, String)} without registering the classes again.
     * @throws IllegalStateException if the cache was saved with another code or its files changed.
     */
    public static void loadCache(File file, String code) throws IOException
    {
        BiologicalData.ClassNode.importXML(file, code);
    }
}
