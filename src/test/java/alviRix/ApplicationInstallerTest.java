/*
 * Runs the installer as a separate JVM inside a temporary application folder that holds a
 * three-byte placeholder AlviRix.jar. One test packs AlviRix.zip with a jar whose main class is
 * Mark. It checks that only the jar and the help file are extracted, nothing lands beside the
 * folder, no backup jar remains, and the relaunched jar writes its marker. The other test supplies
 * no zip and expects exit status 1 and the old jar untouched.
 */
package alviRix;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationInstallerTest {
	
	// The new application: it marks its working folder //
	public static class Mark {
		public static void main(String[] args) throws IOException{
			// The relative path resolves against the process's working directory, so the marker
			// appears in the application folder when the jar is launched from there.
			new File("mark").createNewFile();
		}
	}
	
	@Rule
	public TemporaryFolder parent = new TemporaryFolder();
	
	private final byte[] oldJar = {1, 2, 3};
	
	// Runs the installer as its users do, from the application's folder //
	private String install(File appDir, int status) throws Exception{
		// Rewritten before every run so a replaced jar can be told apart from the placeholder by
		// its bytes.
		Files.write(new File(appDir, "AlviRix.jar").toPath(), oldJar);
		// The child JVM uses stubs/jre as java.home and the compiled classes from target/classes,
		// and starts its own processes with the FORK launch mechanism.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
				"-Djava.home="+new File("stubs/jre").getAbsolutePath(), "-Djdk.lang.Process.launchMechanism=FORK",
				"-cp", new File("target/classes").getAbsolutePath(), "alviRix.ApplicationInstaller");
		Process process = builder.directory(appDir).redirectErrorStream(true).start();
		// All output is read before waitFor so a full pipe cannot stall the child, and it becomes
		// the assertion message if the exit status differs.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, status, process.waitFor());
		return output;
	}
	
	private void addEntry(ZipOutputStream zip, String name, byte[] data) throws IOException{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
	
	@Test
	public void updatesAndRelaunches() throws Exception{
		File appDir = parent.newFolder("app");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Mark.class.getName());
		String markClass = "alviRix/ApplicationInstallerTest$Mark.class";
		ByteArrayOutputStream newJar = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(newJar, manifest)){
			addEntry(jar, markClass, getClass().getClassLoader().getResourceAsStream(markClass).readAllBytes());
		}
		byte[] newJarBytes = newJar.toByteArray();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(appDir, "AlviRix.zip").toPath()))){
			addEntry(zip, "AlviRix.jar", newJarBytes);
			addEntry(zip, "AlviRixHelp.txt", "help".getBytes());
			addEntry(zip, "notes.txt", "notes".getBytes());
			// This name climbs above the application folder, and the root listing below must still
			// show only app.
			addEntry(zip, "../AlviRix.jar", "outside".getBytes());
		}
		
		install(appDir, 0);
		
		assertArrayEquals(newJarBytes, Files.readAllBytes(new File(appDir, "AlviRix.jar").toPath()));
		assertTrue(new File(appDir, "AlviRixHelp.txt").exists());
		assertFalse(new File(appDir, "notes.txt").exists());
		assertArrayEquals(new String[] {"app"}, parent.getRoot().list());
		assertFalse(new File(appDir, "AlviRix_OLD.jar").exists());
		File mark = new File(appDir, "mark");
		// Polls at most 100 times at 100 ms, about ten seconds, because the relaunched application
		// keeps running after the installer exits.
		for (int i = 0; i < 100 && !mark.exists(); i++)
			Thread.sleep(100);
		assertTrue("the new application was not launched", mark.exists());
	}
	
	@Test
	public void failureSkipsTheRemainingSteps() throws Exception{
		File appDir = parent.newFolder("app");
		String output = install(appDir, 1);
		assertTrue(output, output.contains("AlviRix.zip"));
		assertArrayEquals(oldJar, Files.readAllBytes(new File(appDir, "AlviRix.jar").toPath()));
		assertFalse(new File(appDir, "AlviRix_OLD.jar").exists());
	}
}
