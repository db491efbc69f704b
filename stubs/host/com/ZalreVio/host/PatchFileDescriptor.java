// Host stand-in, run at build time: Android's java.io.FileDescriptor holds its number in the int
// field "descriptor", where a desktop JVM names it "fd". This copies the JDK's own class with one
// int field "descriptor" added, for --patch-module java.base in the tests and the start, so that
// MainActivity.NetworkChangeUpdateFromCallBack_V_2 runs unchanged.
package com.ZalreVio.host;

import java.nio.file.Files;
import java.nio.file.Path;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class PatchFileDescriptor {
    public static void main(String[] args) throws Exception {
        ClassReader reader = new ClassReader("java.io.FileDescriptor");
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                super.visitField(Opcodes.ACC_PRIVATE, "descriptor", "I", null, null).visitEnd();
                super.visitEnd();
            }
        }, 0);
        Path out = Path.of(args[0], "java/io/FileDescriptor.class");
        Files.createDirectories(out.getParent());
        Files.write(out, writer.toByteArray());
    }
}
