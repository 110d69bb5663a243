// Generates Apollo Kotlin models: ApolloCodegen <outDir> <schemaFolder=package>...
import com.apollographql.apollo.compiler.*;
import com.apollographql.apollo.compiler.codegen.SourceOutputKt;
import java.io.File;
import java.nio.file.*;
import java.util.*;

public class ApolloCodegen {
    /**
     * Keeps only files whose names end with ext and sorts them by normalized path, so the compiler
     * gets the same input order whatever order listFiles returns. requireNonNull throws if dir is
     * missing or is not a directory.
     */
    static List<InputFile> files(File dir, String ext) {
        List<InputFile> list = new ArrayList<>();
        for (File f : Objects.requireNonNull(dir.listFiles())) if (f.getName().endsWith(ext)) list.add(new InputFile(f, f.getPath()));
        list.sort(Comparator.comparing(InputFile::getNormalizedPath));
        return list;
    }

    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        // Clears the previous output first. Reverse path order visits children before their
        // parent, so each directory is already empty when File.delete reaches it.
        if (out.exists()) try (var paths = Files.walk(out.toPath())) { paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); }
        for (int i = 1; i < args.length; i++) {
            // Each argument after the output dir has the form folder=package. The limit of 2 keeps
            // any later '=' in the package part, and an argument with no '=' fails on pair[1].
            String[] pair = args[i].split("=", 2);
            File dir = new File(pair[0]);
            var ir = OptionsKt.buildIrOptions(null, null, null, null, null, null, false, null, "responseBased");
            var codegen = OptionsKt.buildCodegenOptions(TargetLanguage.KOTLIN_1_9, null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, pair[1], null);
            var output = ApolloCompiler.INSTANCE.buildSchemaAndOperationsSources(files(dir, ".graphqls"), files(dir, ".graphql"),
                    new CodegenSchemaOptions(Map.of(), Map.of(), false), ir, codegen, null, null, null, null, null, null, System.err::println, null);
            // Each folder's generated sources go into the same output directory.
            SourceOutputKt.writeTo(output, out, false, null);
        }
    }
}
