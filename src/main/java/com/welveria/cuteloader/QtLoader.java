package com.welveria.cuteloader;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Works out what Qt loads for an app that carries its own Qt libraries, unpacked under a prefix,
 * from the dependency files that Qt's Android build ships beside each module.
 */
public class QtLoader
{
	/**
	 * Lists keep first-seen order. libraries holds the names as given; the others hold no
	 * duplicates or empty values.
	 */
	public static class QtRunInfo
	{
		public ArrayList<String> libraries=new ArrayList<String>();
		public ArrayList<String> plugins=new ArrayList<String>();
		public ArrayList<String> jars=new ArrayList<String>();
		public ArrayList<String> classes=new ArrayList<String>();
	}

	private final String prefix;

	public QtLoader(Activity ctx, String name, int minVersion, int flags, boolean ministro, String prefix)
	{
		this.prefix=prefix;
	}

	/**
	 * getAttribute gives "" for a missing attribute, so a jar without initClass adds its file but
	 * no class.
	 */
	private static void addOnce(ArrayList<String> list, String value)
	{
		if (value.length()>0 && !list.contains(value)) list.add(value);
	}

	public QtRunInfo runInfo(String[] libs)
	{
		QtRunInfo qri=new QtRunInfo();
		for (String lib : libs)
		{
			// The name is listed even when no dependency file exists or it fails to parse.
			qri.libraries.add(lib);
			// <rules><dependencies><lib name="M"><depends> holds <lib file/> and <jar file bundling initClass/>.
			File deps=new File(prefix+"/lib/"+lib+"-android-dependencies.xml");
			if (!deps.exists()) continue;
			try
			{
				Element root=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(deps).getDocumentElement();
				NodeList depends=root.getElementsByTagName("depends");
				for (int i=0;i<depends.getLength();i++)
				{
					// "*" matches all descendants in document order, so lib and jar order is kept.
					NodeList items=((Element)depends.item(i)).getElementsByTagName("*");
					for (int j=0;j<items.getLength();j++)
					{
						Element e=(Element)items.item(j);
						if (e.getTagName().equals("lib"))
							addOnce(qri.plugins, e.getAttribute("file"));
						// Only bundling="1" jars are for an app that carries its own Qt libraries.
						else if (e.getTagName().equals("jar") && e.getAttribute("bundling").equals("1"))
						{
							addOnce(qri.jars, e.getAttribute("file"));
							addOnce(qri.classes, e.getAttribute("initClass"));
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return qri;
	}
}
