/*
 * Container element whose children come from inline XML lists of the subtypes named in the union,
 * and which forwards config work to them. attachConfigs, createConfig and syncConfigValue recurse
 * into the children, so a call on a root reaches every nested element; createConfig and
 * syncConfigValue also handle the group's own key, while attachConfigs passes the collection to
 * the children only. findElement searches depth first by name.
 */
package com.dorritec.polnav.mobile.quickdialog;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public abstract class ElementGroup extends Element {

    /**
     * Each XML tag name maps to one concrete type, so a new element type has to be listed here to
     * be read as a child.
     */
    @ElementListUnion({
        @ElementList(entry = "ElementRoot", inline = true, type = ElementRoot.class),
        @ElementList(entry = "ElementSection", inline = true, type = ElementSection.class),
        @ElementList(entry = "ElementOption", inline = true, type = ElementOption.class),
        @ElementList(entry = "ElementOptionItem", inline = true, type = ElementOptionItem.class),
        @ElementList(entry = "ElementOptionItemVoice", inline = true, type = ElementOptionItemVoice.class),
        @ElementList(entry = "ElementTextSeekBar", inline = true, type = ElementTextSeekBar.class),
        @ElementList(entry = "ElementTextSwitch", inline = true, type = ElementTextSwitch.class),
        @ElementList(entry = "ElementTextText", inline = true, type = ElementTextText.class),
        @ElementList(entry = "ElementHidden", inline = true, type = ElementHidden.class),
        @ElementList(entry = "ElementMultipleOption", inline = true, type = ElementMultipleOption.class),
        @ElementList(entry = "ElementMultipleOptionItem", inline = true, type = ElementMultipleOptionItem.class),
        @ElementList(entry = "ElementNext", inline = true, type = ElementNext.class)})
    protected List<Element> elements = new ArrayList<Element>();

    public void addElement(Element element) {
        this.elements.add(element);
    }

    public void clearElements() {
        if (this.elements.size() == 0) {
            return;
        } else
            this.elements.clear();
    }

    public int countVisible() {
		
		int visibleCount = 0;
		
		// Only children whose visible flag equals ELEMENT_VISIBLE_YES count; any other value, not
		// just ELEMENT_VISIBLE_NO, counts as hidden.
		for (Element e : this.elements) {
			if (e.getVisible() == Element.ELEMENT_VISIBLE_YES)
				visibleCount++;
		}
		
		return visibleCount;
	}
    
    @Override
    public void attachConfigs(Configs configs) {
        // No super call here, so the group's own configs field stays unset; each non-group
        // descendant loads and refreshes the collection, so a group with three such children loads
        // it three times.
        for(Element e:this.elements) {
            e.attachConfigs(configs);
        }
    }

    @Override
	public void createConfig(Configs configs) {
    	// The group's own Config is created first, then each child's in list order.
    	super.createConfig(configs);
    	
    	for(Element e:this.elements) {
    		e.createConfig(configs);
    	}
	}
    
    @Override
    public void syncConfigValue() {
		super.syncConfigValue();
		
    	for(Element e:this.elements) {
    		e.syncConfigValue();
    	}
	}

	@Override
	public Element findElement(String strKey) {
        // The group's own name wins; otherwise the first match in list order is returned, with
        // each child's subtree searched before the next child.
        Element qe = super.findElement(strKey);
        
        if(qe==null) {
            for(Element e:this.elements) {
                qe=e.findElement(strKey);
                if(qe!=null) return qe;
            }            
        }
        
        return qe;
        
    } 
	
    public Element getElement(int index) {
        return this.elements.get(index);
    }

    public int getElementCount() {
        return this.elements.size();
    }

    /**
     * Returns the live list, so changes made by the caller alter this group's children.
     */
    public List<Element> getElements() {
        return this.elements;
    }

    public abstract boolean isCollapsible();
    
    public void removeElement(Element element) {
        this.elements.remove(element);
    }

}
