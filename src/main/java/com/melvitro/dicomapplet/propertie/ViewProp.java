/*
 * Keeps one process-wide set of key/value settings backed by a properties file in the user's home
 * directory, read when the instance is first created and again on reload. Reads and writes through
 * getValue and setValue touch only memory. save first runs each registered listener's doSave so it
 * can push its current values in, then writes the whole set to the file.
 */
package com.melvitro.dicomapplet.propertie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

public class ViewProp
    {
    //=============================
    public interface SaveListener
        {
        /**
         * Called by save just before the file is written, so an implementation can store its
         * current state with setValue and have it persisted.
         */
        public abstract void doSave();
        };

	//=============================
    private static final String CFG_FNAME = "archiveview.properties";

	//=============================
    private Properties properties = null;

	//=============================
    private static ViewProp instance = null;

	//=============================
    private Vector listenersV = new Vector();

	//=============================
    protected void finalize ()
        throws Throwable
        {
        super.finalize();
        // Writes the file without running the listeners, unlike save.
        _saveProp();
        System.out.println("Save Properties !!");
        };
        
	//=============================
    public static ViewProp getInstance()
        {
        if (instance == null)
            instance = new ViewProp();
        return instance;
        };

	//=============================
    public void addListener(SaveListener listener)
        {
        // contains compares with equals, so an equal listener is kept once and its doSave runs
        // once per save.
        if (listenersV.contains(listener))
            return;

        listenersV.addElement(listener);
        };

	//=============================
    private void _callSave()
        {
        // Listeners run in registration order; an exception from one is printed and the loop goes
        // on, so the file is still written.
        for (int i = 0; i< this.listenersV.size(); i++)
            {
            try
                {
                SaveListener listener = (SaveListener )this.listenersV.elementAt(i);
                listener.doSave();
                }
            catch (Exception ex)
                {
                ex.printStackTrace ();
                };
            };
        };
        
	//=============================
    public void reload()
        {
        // Replaces the in-memory set with a fresh copy from the file, dropping any setValue
        // changes not yet saved.
        _initProp();
        };

	//=============================
    public void save()
        {
        System.out.println("Call SAVE PROPERTIES");
        _callSave();
        _saveProp();
        };

	//=============================
    public String getValue(String name, String defaultValue)
        {
        // defaultValue is returned only when the key is absent.
        return properties.getProperty(name, defaultValue);
        };

	//=============================
    public String getValue(String name)
        {
        return properties.getProperty(name);
        };

	//=============================
    public void setValue(String name, String value)
        {
        // The change reaches the file only on the next save.
        properties.put(name, value);
        };

	//=============================
    private ViewProp()
        {
        _initProp();
        };

	//=============================
    private void _saveProp()
        {
        try
            {
            if (this.properties == null)
                 throw new Exception("Can't save NULL Propertie !");
            //---------------------------------------------------------
            String path = System.getProperty("user.home");
            System.out.println("user.home:" + path);
            
		
            // With a home directory of /home/u this gives /home/u/archiveview.properties.
            String fname = path + File.separator + CFG_FNAME;
            File f = new File(fname);
            if (!f.exists())
                f.createNewFile();
            //---------------------------------------------------------
            FileOutputStream out = new FileOutputStream(f);
            
            // store rewrites the whole file from the current set.
            this.properties.store(out, "Acme-Vista Archive View Properties");
             
            out.close();
            }
        catch (Exception ex)
            {
            ex.printStackTrace();
            };
        };

	//=============================
    private void _initProp()
        {
        try
            {
            // The set is created before the file is opened, so a missing file leaves an empty but
            // usable set.
            this.properties = new Properties ();
            String path = System.getProperty("user.home");
            System.out.println("user.home:" + path);
            
            
            String fname = path + File.separator + CFG_FNAME;
            File f = new File(fname);
            FileInputStream in = new FileInputStream(f);
            this.properties.load(in);
            in.close ();
            }
        catch (Exception ex)
            {
            System.out.println(ex.getMessage());
            };
        };
    };
