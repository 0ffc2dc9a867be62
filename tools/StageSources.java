import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Usage: java tools/StageSources.java SRC_DIR OUT_DIR "EXCLUDES" ["EXCLUDES"...]
 * Copies SRC_DIR to OUT_DIR (emptied first), leaving out every file whose path relative to SRC_DIR equals,
 * or lies under, one of the white-space separated EXCLUDES (the pom's staging lists). "-" excludes nothing.
 */
public class StageSources {
    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]);
        List<String> excludes = Arrays.stream(String.join(" ", Arrays.asList(args).subList(2, args.length)).trim().split("\\s+"))
                .filter(s -> !s.isEmpty() && !s.equals("-")).collect(Collectors.toList());
        if (Files.exists(out)) {
            try (Stream<Path> s = Files.walk(out)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
            }
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        int copied = 0;
        for (Path f : files) {
            String rel = src.relativize(f).toString().replace('\\', '/');
            if (excludes.stream().anyMatch(e -> rel.equals(e) || rel.startsWith(e.endsWith("/") ? e : e + "/"))) continue;
            Path t = out.resolve(rel);
            Files.createDirectories(t.getParent());
            Files.copy(f, t);
            copied++;
        }
        System.out.println("StageSources: " + copied + " of " + files.size() + " files staged, " + excludes.size() + " paths on the staging list");
    }
}
