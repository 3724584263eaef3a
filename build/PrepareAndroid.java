/*
 * Unpacks the support-library AARs named in the two list files in the build directory, then builds
 * the resource APK and R classes with aapt. Main AARs put their class files into classes, their
 * res/ trees into numbered folders, and their manifest package names into an ordered set. Test
 * AARs give only class files. The aapt command takes the project manifest, its res and assets, and
 * each library folder. Only after aapt succeeds is the test config written, pointing at the
 * manifest and the resource APK.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (single-file Java program):
 * puts the classes of the support-library AARs onto the class paths (main AARs into
 * target/classes, test AARs into target/test-classes), then makes R and the resource APK with
 * Debian's aapt, and tells Robolectric where they are.
 * Arguments: project directory, build directory, generated R directory.
 */
public class PrepareAndroid {
	private static final String FRAMEWORK_RES="/usr/share/android-framework-res/framework-res.apk";
	/**
	 * Takes the first package attribute in a manifest, so package="a.b" yields a.b.
	 */
	private static final Pattern PACKAGE=Pattern.compile("package=\"([^\"]+)\"");

	public static void main(String[] args) throws Exception {
		Path project=Path.of(args[0]);
		Path target=Path.of(args[1]);
		Path generated=Path.of(args[2]);
		List<Path> resDirs=new ArrayList<>();
		Set<String> packages=new LinkedHashSet<>();
		// Counter that gives each AAR its own resource folder, aar-res/0, aar-res/1 and so on, so
		// that same-named files from different libraries do not overwrite each other.
		int n=0;
		for(String aar : aars(target.resolve("aars-main.txt"))) {
			Path resDir=target.resolve("aar-res/"+(n++));
			String manifest=unpack(Path.of(aar), target.resolve("classes"), resDir);
			// unpack creates the folder only when it writes a res/ entry, so an AAR without
			// resources adds no -S argument.
			if(Files.isDirectory(resDir)) {
				resDirs.add(resDir);
			}
			// An AAR without AndroidManifest.xml returns "", which does not match, so no package
			// is added.
			Matcher matcher=PACKAGE.matcher(manifest);
			if(matcher.find()) {
				packages.add(matcher.group(1));
			}
		}
		for(String aar : aars(target.resolve("aars-test.txt"))) {
			// A null resDir makes unpack copy only classes; the returned manifest is ignored.
			unpack(Path.of(aar), target.resolve("test-classes"), null);
		}
		Files.createDirectories(generated);
		Path manifest=project.resolve("src/main/AndroidManifest.xml");
		Path apk=target.resolve("resources.ap_");
		List<String> command=new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"--no-crunch", "-M", manifest.toString(), "-I", FRAMEWORK_RES,
				"-S", project.resolve("src/main/res").toString()));
		for(Path resDir : resDirs) {
			command.add("-S");
			command.add(resDir.toString());
		}
		Path assets=project.resolve("src/main/assets");
		if(Files.isDirectory(assets)) {
			command.add("-A");
			command.add(assets.toString());
		}
		// -0 mp3 stores mp3 files uncompressed in the APK.
		command.addAll(List.of("-0", "mp3", "-J", generated.toString(), "-F", apk.toString()));
		// The application's own package is excluded from the extra packages; it is the custom
		// package written to the test config below.
		packages.remove("com.wellenix.wisin");
		if(!packages.isEmpty()) {
			command.add("--extra-packages");
			// Packages are joined with colons in first-seen order, for example a.b:c.d.
			command.add(String.join(":", packages));
		}
		Process process=new ProcessBuilder(command).inheritIO().start();
		// A non-zero exit throws before the config is written, and the message carries the full
		// command line.
		if(process.waitFor()!=0) {
			throw new IllegalStateException("aapt failed: "+String.join(" ", command));
		}
		Path config=target.resolve("test-classes/com/android/tools/test_config.properties");
		Files.createDirectories(config.getParent());
		// Absolute paths, so the properties resolve whatever directory the tests run from.
		Files.writeString(config, "android_merged_manifest="+manifest.toAbsolutePath()+"\n"
				+"android_resource_apk="+apk.toAbsolutePath()+"\n"
				+"android_custom_package=com.wellenix.wisin\n", StandardCharsets.UTF_8);
	}

	private static List<String> aars(Path list) throws IOException {
		List<String> result=new ArrayList<>();
		if(Files.exists(list)) {
			// trim drops a trailing newline, and empty pieces are skipped, so a missing or blank
			// list file yields no AARs.
			for(String path : Files.readString(list).trim().split(File.pathSeparator)) {
				if(!path.isEmpty()) {
					result.add(path);
				}
			}
		}
		return result;
	}

	/** Unzips the AAR's jars into classes and its res/ into resDir (when given); returns its manifest. */
	private static String unpack(Path aar, Path classes, Path resDir) throws IOException {
		String manifest="";
		// manifest stays "" when the AAR has no manifest entry.
		try(ZipFile zip=new ZipFile(aar.toFile())) {
			for(ZipEntry entry : java.util.Collections.list(zip.entries())) {
				String name=entry.getName();
				if(entry.isDirectory()) {
					continue;
				}
				try(InputStream in=zip.getInputStream(entry)) {
					// classes.jar and every jar under libs/ are read straight from the outer
					// entry's stream, without being extracted to disk.
					if(name.equals("classes.jar")||(name.startsWith("libs/")&&name.endsWith(".jar"))) {
						unzipClasses(in, classes);
					} else if((resDir!=null)&&name.startsWith("res/")) {
						// substring(4) strips the "res/" prefix, so res/values/values.xml becomes
						// resDir/values/values.xml.
						Path out=resDir.resolve(name.substring(4));
						Files.createDirectories(out.getParent());
						Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
					} else if(name.equals("AndroidManifest.xml")) {
						manifest=new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				}
			}
		}
		return manifest;
	}

	private static void unzipClasses(InputStream jar, Path classes) throws IOException {
		ZipInputStream zip=new ZipInputStream(jar);
		for(ZipEntry entry=zip.getNextEntry(); entry!=null; entry=zip.getNextEntry()) {
			String name=entry.getName();
			// Only class files are copied. Other resources inside the jars are skipped.
			if(entry.isDirectory()||!name.endsWith(".class")) {
				continue;
			}
			Path out=classes.resolve(name);
			Files.createDirectories(out.getParent());
			// Copies only the current entry, because the stream ends at the entry boundary. A
			// class name that an earlier jar already wrote is overwritten.
			Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
