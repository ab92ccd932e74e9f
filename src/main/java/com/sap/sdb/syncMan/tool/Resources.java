/*
 * Supplies localized strings from a resource bundle loaded once at class initialization, and GIF
 * images from the classpath cached by name. The image cache is created by the constructor, which
 * createInstance calls, and destroyInstance drops it; getImage needs it to exist, while getString
 * works at any time.
 */
package com.sap.sdb.syncMan.tool;

import java.net.URL;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class Resources {
    private static Resources    sResources  = null;
    /**
     * Static and shared by all instances; each construction replaces it with an empty table.
     */
    private static Hashtable    listImages;

    private static final String    BUNDLE_NAME         = "com/sap/sdb/syncMan/tool/toolres";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);    

    public Resources () {
        listImages = new Hashtable();
    }

    /**
     * Creates a singleton instance of this class.
     *
    */
    public static synchronized void createInstance() {
        if (sResources != null) {
            throw new IllegalStateException("Resources singleton already created.");
        }
        
        sResources = new Resources();
    }

    /**
     * Destroys the singleton instance.<br>
     *
    */
    public static synchronized void destroyInstance() {
        if (sResources == null) {
            throw new IllegalStateException("Resources singleton not created.");
        }
        
        listImages.clear();
        listImages = null;
        sResources = null;
    }

	/**
	 * Returns the string from the resource bundle,
	 * or '!key!' if not found.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} 
		catch (MissingResourceException e) {
			// A missing key foo gives "!foo!" instead of an exception.
			return '!' + key + '!';
		}
	}
    
    /**
     * Loads /com/sap/sdb/syncMan/gui/images/<name>.gif relative to this class and caches the
     * created image, so repeated calls with the same name return the same Image object.
     */
    public static Image getImage(String imageName){
       Image img = (Image)listImages.get(imageName);
       Class resources = Resources.class;
       if (img == null){
          ImageDescriptor imageDescriptor = null;
          URL imageURL = null;
          imageURL = resources.getResource("/com/sap/sdb/syncMan/gui/images/" + imageName +".gif");
          imageDescriptor = ImageDescriptor.createFromURL(imageURL);;
          img = imageDescriptor.createImage();
          listImages.put(imageName, img);
       }
       return img;
    }
}
