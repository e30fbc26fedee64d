/*
 * Each case builds a class path entry, either a jar or a directory tree, holding native files
 * under the os.arch-os.name directory. It runs Caller in a new java process with that entry first,
 * and the case passes when Caller prints "true true 7". readLibrary reads the real library bytes
 * once from where NcRuntime's classes were loaded. named places those bytes under libnc_impl.so,
 * jar writes entries into native.jar in the per-test temp dir, and run returns the child's merged
 * output.
 */
package com.sun.nc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads nc_rt from the class path, each case in a child JVM so that NcRuntime starts fresh. A case
 * that names its libraries in nc.properties keeps the real one as libnc_impl.so beside an empty
 * libnc_rt.so, so it loads only if the names are followed.
 */
class LoadLibraryTest {
  /**
   * Prefix for every native entry; for example, os.arch "amd64" and os.name "Linux" give
   * "amd64-Linux/".
   */
  static final String nativeDir = System.getProperty("os.arch") + "-" + System.getProperty("os.name") + "/";
  static byte[] library;

  @TempDir Path tmp;

  /** What the child JVM runs: starts the runtime as a caller does, after loading args[0] if given. */
  static class Caller {
    public static void main(String[] args) throws Exception {
      // Only aLibraryOnNeitherPathIsUnsatisfied passes an argument; a load failure ends main with
      // an uncaught exception, so the child exits nonzero and run throws.
      if (args.length > 0) NcRuntime.loadLibrary(Caller.class, args[0]);
      NcRuntime rt = NcRuntime.instance();
      NcIntArray ints = new NcIntArray(4);
      ints.setValueAt(7, 3);
      // The three values are whether instance() returns one object, whether the native handle is
      // set, and the 7 read back from native storage.
      System.out.println((rt == NcRuntime.instance()) + " " + (NcRuntime.getNatRT() != 0) + " " + ints.getValueAt(3));
    }
  }

  @BeforeAll
  static void readLibrary() throws Exception {
    // The code source location is resolved as a path, so this expects NcRuntime to be loaded from
    // a directory holding the native subdirectory.
    library = Files.readAllBytes(Paths.get(NcRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        .resolve(nativeDir + "libnc_rt.so"));
  }

  @Test
  void fromAJarHoldingOnlyTheLibrary() throws Exception {
    assertEquals("true true 7", run(jar(Map.of(nativeDir + "libnc_rt.so", library))));
  }

  @Test
  void fromADirectoryWhosePropertiesNameTheLibraries() throws Exception {
    Path tree = tmp.resolve("tree");
    for (Map.Entry<String, byte[]> e : named("nc.loadLibNames=libnc_impl.so").entrySet()) {
      Files.createDirectories(tree.resolve(e.getKey()).getParent());
      Files.write(tree.resolve(e.getKey()), e.getValue());
    }
    assertEquals("true true 7", run(tree));
  }

  @Test
  void fromAJarThatInstallsTheLibrariesIntoInstallDir() throws Exception {
    Path installDir = Files.createDirectory(tmp.resolve("installed"));
    // Here installDir ends with a separator; the next case covers one without.
    assertEquals("true true 7", run(jar(named("nc.installLibraries=true\nnc.installDir=" + installDir
        + "/\nnc.loadLibNames=libnc_impl.so\nnc.libraryList=libnc_impl.so"))));
  }

  @Test
  void fromAnInstallDirWithoutTrailingSeparatorWhenNothingIsInstalled() throws Exception {
    Path installDir = Files.createDirectory(tmp.resolve("installed"));
    Files.write(installDir.resolve("libnc_impl.so"), library);
    // The library is placed in installDir beforehand and installation stays off, so the case
    // depends on installDir being joined to the file name without a trailing separator.
    assertEquals("true true 7", run(jar(named("nc.installDir=" + installDir + "\nnc.loadLibNames=libnc_impl.so"))));
  }

  @Test
  void aLibraryOnNeitherPathIsUnsatisfied() throws Exception {
    // tmp holds no native files; the child's whole output, error trace included, becomes the
    // exception message.
    IOException e = assertThrows(IOException.class, () -> run(tmp, "nc_absent"));
    assertTrue(e.getMessage().contains("UnsatisfiedLinkError: Can't load library: " + nativeDir + "libnc_absent.so"),
        e.getMessage());
  }

  Map<String, byte[]> named(String properties) {
    return Map.of(nativeDir + "libnc_rt.so", new byte[0], nativeDir + "libnc_impl.so", library,
        nativeDir + "nc.properties", properties.getBytes(StandardCharsets.UTF_8));
  }

  Path jar(Map<String, byte[]> entries) throws IOException {
    // Every call writes the same native.jar in this test's temp dir, and each case calls it at
    // most once.
    Path jar = tmp.resolve("native.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      for (Map.Entry<String, byte[]> e : entries.entrySet()) {
        out.putNextEntry(new JarEntry(e.getKey()));
        out.write(e.getValue());
      }
    }
    return jar;
  }

  /** Runs Caller with base first on the class path; returns its output, or throws with its errors. */
  static String run(Path base, String... args) throws Exception {
    // base comes before the parent's class path, so its resources are found first.
    String classPath = base + File.pathSeparator + System.getProperty("java.class.path");
    ProcessBuilder child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", classPath, Caller.class.getName());
    child.command().addAll(Arrays.asList(args));
    // Stderr is merged into stdout so one read drains the child and an exception trace lands in
    // the output; reading fully before waitFor keeps the child from blocking on a full pipe.
    Process p = child.redirectErrorStream(true).start();
    // trim drops the newline that println adds.
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    if (p.waitFor() != 0) throw new IOException(output);
    return output;
  }
}
