/*
 * Replaces the AlviRix jar in the working directory with the contents of AlviRix.zip, then starts
 * the new jar with javaw from the running JVM. main runs the steps in a fixed order: rename the
 * current jar to AlviRix_OLD.jar, extract matching zip entries, delete the _OLD copy, and launch.
 * All paths come from the working directory, so the installer must run from the application
 * folder.
 */
package alviRix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApplicationInstaller {
	
	// Variables //
	private String appName, zipFileName, appDirName, javaBinName, jarAppName, oldJarAppName;
	
	// Entry Point //
	public static void main(String[] args) throws IOException{
		ApplicationInstaller installer = new ApplicationInstaller();
		try {
			// Renaming first frees the jar name for extraction and keeps a copy to restore, while
			// deletion waits until extraction has finished.
			installer.renameOldAppVersion();
			installer.unZipNewApp();
			installer.deleteOldAppVersion();
			installer.launchNewApp();
		} catch (IOException e) {
			// Any failure skips the remaining steps; a jar still under its _OLD name is put back,
			// and the exit status is 1.
			System.out.println(e);
			installer.restoreOldAppVersion();
			System.exit(1);
		}
		System.exit(0);
	}
	
	// Constructor //
	public ApplicationInstaller(){
		// The trailing separator lets file names be appended directly.
		appDirName = System.getProperty("user.dir")+File.separator;
		javaBinName = System.getProperty("java.home")+File.separator+"bin"+File.separator+"javaw";
		appName = "AlviRix";
		zipFileName = appName+".zip";
		jarAppName = appName+".jar";
		oldJarAppName = appName+"_OLD"+".jar";
	}
	
	// Important Methods //
	public void renameOldAppVersion() throws IOException{
		File currentJar = new File(appDirName+jarAppName);
        File oldJar = new File(appDirName+oldJarAppName);      
        currentJar.renameTo(oldJar);
	}
	
	public void unZipNewApp() throws IOException{
		int  BUFFER = 2048;
		BufferedOutputStream dest = null;
		BufferedInputStream	is = null;
		ZipFile zipFile = new ZipFile(appDirName+zipFileName);
		try {
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while(e.hasMoreElements()) {
				ZipEntry zipEntry = e.nextElement();
				String zipEntryName = zipEntry.getName();
				// Only entry names containing "AlviRix" anywhere are extracted; for example
				// "AlviRix.jar" qualifies, "README.txt" does not.
				if (zipEntryName.indexOf(appName)!=-1 ){
					String entryFileName = appDirName+zipEntryName;
					File f = new File(entryFileName);
					// Skip entries that would be written outside the application directory
					if (!f.getCanonicalFile().toPath().startsWith(new File(appDirName).getCanonicalFile().toPath()))
						continue;
					f.createNewFile();
					is = new BufferedInputStream (zipFile.getInputStream(zipEntry));
					int count;
					byte data[] = new byte[BUFFER];
					// An existing file of the same name is overwritten, and read returns how many
					// of the 2048 buffer bytes were actually filled.
					FileOutputStream fos = new FileOutputStream(entryFileName);
					dest = new BufferedOutputStream(fos, BUFFER);
					try {
						while ((count = is.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
					} finally {
						// Both streams are closed for each entry, even when the copy fails
						// partway.
						dest.close();
						is.close();
					}
				}
			}
		} finally {
			zipFile.close();
		}
	}
	
	public void deleteOldAppVersion() throws IOException{
		File oldJar = new File(appDirName+oldJarAppName);
		Files.deleteIfExists(oldJar.toPath());	
	}
	
	public void restoreOldAppVersion() throws IOException{
		File oldJar = new File(appDirName+oldJarAppName);
		// REPLACE_EXISTING lets the saved jar overwrite a partly extracted new one.
		if (oldJar.exists())
			Files.move(oldJar.toPath(), new File(appDirName+jarAppName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	public void launchNewApp() throws IOException{
		File currentJar = new File(appDirName+jarAppName);
		if (!currentJar.getName().endsWith(".jar"))
			return;
		ArrayList<String> command = new ArrayList<String>();
			command.add(javaBinName);
			command.add("-jar");
			command.add(currentJar.getPath());
		ProcessBuilder builder = new ProcessBuilder(command);
		// The new process is not waited on, so the installer exits with status 0 while the
		// application keeps running.
		builder.start();
	}

}
