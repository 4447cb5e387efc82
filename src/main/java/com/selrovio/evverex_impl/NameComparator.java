package com.selrovio.evverex_impl;

import java.io.File;
import java.util.Comparator;

/** Folders before files, each by name ignoring case. */
final class NameComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
