/*
 * Runs Bootstrap in a child JVM against a temporary home directory and checks three things: it
 * launches a main class found in a jar under lib, it puts the jars listed in conf/bootstrap.cfg on
 * the same loader, and it passes the remaining arguments through and writes its log. makeJar
 * compiles one source with the system compiler and stores the single class file at the jar root,
 * so the test needs a JDK and not only a JRE.
 */
package com.zenrador.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest {
	@TempDir
	Path home;

	/** Compiles one class into a jar */
	private void makeJar(String strClass, String strSource, File flJar) throws Exception {
		Path src = Files.createTempDirectory("src");
		File flSource = src.resolve(strClass + ".java").toFile();
		Files.write(flSource.toPath(), strSource.getBytes());
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), flSource.getPath()));
		flJar.getParentFile().mkdirs();
		try (JarOutputStream os = new JarOutputStream(new FileOutputStream(flJar))) {
			os.putNextEntry(new ZipEntry(strClass + ".class"));
			os.write(Files.readAllBytes(src.resolve(strClass + ".class")));
		}
	}

	@Test
	void loadsMainFromLibAndJarsFromConfig() throws Exception {
		// Hello writes its joined arguments into out.txt, followed by the names of two classes
		// looked up with Class.forName. Both lookups go through the loader that loaded Hello, so a
		// jar that is not on that loader makes the child exit non-zero.
		makeJar("Hello", "public class Hello { public static void main(String[] a) throws Exception {"
				+ " java.nio.file.Files.write(java.nio.file.Paths.get(\"out.txt\"), (String.join(\",\", a) + \":\" + Class.forName(\"Other\").getName()"
				+ " + \":\" + Class.forName(\"com.zenrador.bootstrap.Bootstrap\").getSimpleName()).getBytes()); } }",
				home.resolve("lib/ext/hello.jar").toFile());
		makeJar("Other", "public class Other {}", home.resolve("extra/other.jar").toFile());
		Files.createDirectories(home.resolve("conf"));
		// bootstrap.path names the extra jar relative to home, which is also the child's working
		// directory.
		Files.write(home.resolve("conf/bootstrap.cfg"), "bootstrap.path=extra/other.jar\n".getBytes());

		// The child reuses this JVM's class path and the java binary under java.home. inheritIO
		// sends its output to the test console, and thread.home points Bootstrap at the temporary
		// tree. Hello is the main class, and a and b are its arguments.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dthread.home=" + home, Bootstrap.class.getName(), "Hello", "a", "b")
				.directory(home.toFile()).inheritIO().start();
		assertEquals(0, p.waitFor());
		// Bootstrap itself comes from the absolute entries of the class path
		assertEquals("a,b:Other:Bootstrap", new String(Files.readAllBytes(home.resolve("out.txt"))));
		// If the log file does not exist at this path under home, this line fails with an
		// IOException rather than an assertion.
		String strLog = new String(Files.readAllBytes(home.resolve("Log/Bootstrap/bootstrap.log")));
		assertTrue(strLog.contains("Bootstrap main finish!"), strLog);
	}
}
