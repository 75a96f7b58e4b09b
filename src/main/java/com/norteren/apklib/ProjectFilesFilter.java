/*
 * Accepts a file when it, or any of its ancestors, is AndroidManifest.xml or an assets, libs, res
 * or src directory directly inside the base folder. It climbs parents by recursion; the base
 * folder itself and everything outside it are rejected.
 */
package com.norteren.apklib;

import java.io.File;
import java.io.FileFilter;

public class ProjectFilesFilter implements FileFilter
{
	private final File base;

	public ProjectFilesFilter(File baseFolder)
	{
		base=baseFolder;
	}

	@Override
	public boolean accept(File file)
	{
		boolean accepted=false;
		File parent=file.getParentFile();
		if (parent!=null)
		{
			String name=file.getName();
			// File.equals compares path strings, so the base folder and the tested files must use
			// the same path form.
			if (parent.equals(base))
			{
				if (file.isFile() && name.equals("AndroidManifest.xml"))
					accepted=true;
				else if (file.isDirectory() &&
					(name.equals("assets") || name.equals("libs") ||
					 name.equals("res") || name.equals("src")))
					accepted=true;			
			}
			else accepted=accept(parent);
		}
		return accepted;
	}
}
