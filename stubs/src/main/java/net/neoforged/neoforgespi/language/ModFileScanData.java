// Stand-in for NeoForge SPI's ModFileScanData: the class-level annotations of a mod file, read
// from its class files with ASM.
package net.neoforged.neoforgespi.language;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ModFileScanData {
    public record AnnotationData(Type annotationType, ElementType targetType, Type clazz, String memberName,
            Map<String, Object> annotationData) {
    }

    private final List<AnnotationData> annotations = new ArrayList<>();

    public static ModFileScanData scan(Path root) throws IOException {
        ModFileScanData data = new ModFileScanData();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(data.new Scanner(), ClassReader.SKIP_CODE);
                }
            }
        }
        return data;
    }

    public Stream<AnnotationData> getAnnotatedBy(Class<? extends Annotation> type, ElementType elementType) {
        Type wanted = Type.getType(type);
        // Only class-level annotations are recorded, so other element types give an empty stream,
        // where NeoForge also holds field and method annotations.
        return annotations.stream().filter(a -> a.annotationType().equals(wanted) && a.targetType() == elementType);
    }

    private final class Scanner extends ClassVisitor {
        private Type clazz;

        Scanner() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            clazz = Type.getObjectType(name);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            Map<String, Object> values = new HashMap<>();
            annotations.add(new AnnotationData(Type.getType(descriptor), ElementType.TYPE, clazz, clazz.getClassName(), values));
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String name, Object value) {
                    // Only plain values are kept; enum and array values, which NeoForge records,
                    // are dropped.
                    values.put(name, value);
                }
            };
        }
    }
}
