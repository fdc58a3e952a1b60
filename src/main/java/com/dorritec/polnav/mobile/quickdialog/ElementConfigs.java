/*
 * Holds settings in a list kept sorted by key, so lookups and inserts use binary search. New
 * entries go in at their sorted place, flagged 2, and that flag also marks the whole set as
 * changed. save writes the set to path with the Simple XML serializer and then clears all flags.
 * reload reads the file back and undoes in-memory changes: it drops entries flagged 2 and restores
 * or drops those flagged 3. setPath and setSerializer must be called before save or reload.
 */
package com.dorritec.polnav.mobile.quickdialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Serializer;

public class ElementConfigs implements Configs {
	
    public static final String CONFIG_MODE="ConfigMode";
    public static final String FAVORITE_DISPLAY_TYPE="FavoritDisplayType";
    
	/**
	 * A single probe object shared by findConfig and getOrAddConfig; only its key is ever set.
	 */
	private Config temp = new ElementConfig();
	protected int	configChanged = 0;
	protected String	path = null;
	protected Serializer serializer = null;
	@ElementListUnion( {
		@ElementList(entry="elementConfig", type=ElementConfig.class,inline=true)
		} )
	protected List<Config> configs = new ArrayList<Config>();
	
	private void resetConfigChanged()
	{
		configChanged = 0;
		for ( Config config : configs )
		{
			if ( config.getConfigChanged() !=  0 )
				config.setConfigChanged(0);
		}
	}
	
	@Override
	public int getConfigChanged() {
		return configChanged;
	}

	@Override
	public Config findConfig(String key) {
		temp.setKey( key );
		
		// Binary search is valid only while configs is sorted by key, so call sortConfigs after
		// loading from XML.
		int index = Collections.binarySearch(configs , temp );
		if ( index >= 0 )
			return configs.get(index);
		
		return null;
	}

	@Override
	public Config getOrAddConfig(String key, String value, int optionalInt, String defaultValue ) {
		Config config = null;
		temp.setKey( key );
		int index = Collections.binarySearch(configs , temp );
		if ( index < 0 )
		{
			// Turns the negative result into the insertion point, e.g. -3 becomes index 2, which
			// keeps the list sorted.
			index = index*-1 - 1;
			try {
				config = new ElementConfig();
				config.setKey(key);
				config.setValue( value );
				config.setOptionalInt( optionalInt );
				config.setDefaultValue(defaultValue);
				config.setOwner(this);
				// Through ElementConfig this also sets this set's configChanged to 2, so the next
				// save writes the file.
				config.setConfigChanged( 2 );
				configs.add(index, config);
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			config = configs.get(index);
			config.setOwner(this);
		}
		return config;
	}

	@Override
	public void setConfigChanged(int value) {
		configChanged = value;
	}

	public void setSerializer(Serializer serializer) {
		this.serializer = serializer;
	}

	@Override
	public void sortConfigs() {
		Collections.sort(configs);		
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	@Override
	public void save() {
		if ( path == null || path.isEmpty() )
			return;
		// With no change flagged, nothing is written.
		if ( getConfigChanged() <= 0 )
			return;

		File file = new File( path );
		try {
			serializer.write(this, file);
			
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		// Flags are cleared only after a successful write.
		resetConfigChanged();
	}

	@Override
	public void reload() {
		if ( path == null || path.isEmpty() )
			return;
		if ( getConfigChanged() <= 0 )
			return;	
		
		File file = new File( path );
		ElementConfigs configs_t = null;
		try {
			configs_t = serializer.read(ElementConfigs.class, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (configs_t != null) {
			// The copy read from the file is sorted so that findConfig can binary search it.
			configs_t.sortConfigs();		

			for ( int index=0; index<configs.size(); index++) {
				Config config = configs.get(index);
				if (config.getConfigChanged() == 2 ) {
					configs.remove(config);
					// Steps back after a removal so the element that moved into this slot is not
					// skipped.
					index--;
				}
			
				else if (config.getConfigChanged() == 3 ) {
					Config oldConfig = configs_t.findConfig( config.getKey() );
					if ( oldConfig == null ) {
						configs.remove(config);
						index--;
					}
					else
						config.setValue( oldConfig.getValue() );
				}
			}
		}
		
		// Flags are cleared even when the read failed; in-memory values then stay but are no
		// longer marked as changed.
		resetConfigChanged();	
	}

	@Override
	public Config[] getConfigArray() {
		Config[] array = new Config[] {};
		// An empty array lets toArray allocate a Config array of the right size.
		return configs.toArray(array);
	}

	public List<Config> getConfigs() {
		return configs;
	}

	public String getPath() {
		return path;
	}

	public Serializer getSerializer() {
		return serializer;
	}
	
}
