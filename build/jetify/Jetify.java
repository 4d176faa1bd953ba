import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TransformationResult;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * Rewrites android.support.* references to androidx.* (Jetifier, as AGP's enableJetifier does) in every
 * .aar under args[0]/<dir>/, in place. AndroidX / Material AARs are skipped.
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        // reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages, stripSignatures, dataBindingVersion
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, true, null);
        File[] dirs = new File(args[0]).listFiles(File::isDirectory);
        // listFiles gives null when args[0] is not a readable directory; then there is nothing to
        // do.
        if (dirs == null) return;
        for (File dir : dirs) {
            // AndroidX and Material AARs already use androidx.* references.
            File[] aars = dir.listFiles((d, n) -> n.endsWith(".aar") && !n.startsWith("androidx.") && !n.startsWith("com.google.android.material."));
            if (aars == null) continue;
            for (File aar : aars) {
                // Output goes to a sibling file and is moved over the .aar only if it was written.
                // Otherwise the original stays untouched.
                File out = new File(aar.getPath() + ".jetified");
                TransformationResult r = processor.transform2(Collections.singleton(new FileMapping(aar, out)), true, false);
                // REPLACE_EXISTING is needed because the original .aar still exists at that path.
                if (out.isFile()) Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("jetifier: " + aar.getName() + (r.getNumberOfLibsModified() > 0 ? " rewritten" : " unchanged"));
            }
        }
    }
}
