/*
 * Describes one versioned script patch: its name, major.minor.revision, URL, script engine and an
 * optional reference to another entry. Identity and ordering use only the name and version, so the
 * URL, the engine and that reference never affect equals, hashCode or sorting.
 */
package com.sydeto.deployment.script;

import java.net.URL;

class PatchEntry implements Comparable<PatchEntry>{
        URL url;

        String name;

        int major;

        int minor;

        int revision;
        
        ScriptVersion.ScriptEngine engine;
        
        /**
         * Set only through setAfter after construction; it is null until then and ignored by
         * equality and ordering.
         */
        PatchEntry after;

        public PatchEntry(URL url, String name, int major, int minor, int revision, ScriptVersion.ScriptEngine engine) {
            this.url = url;
            this.name = name;
            this.major = major;
            this.minor = minor;
            this.revision = revision;
            this.engine = engine;
        }

        public URL getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getRevision() {
            return revision;
        }

        public PatchEntry getAfter() {
            return after;
        }

        public void setAfter(PatchEntry after) {
            this.after = after;
        }

        /**
         * Built from the same four fields that equals compares, so equal entries always get equal
         * hash codes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + major;
            result = prime * result + minor;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + revision;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (!(obj instanceof PatchEntry)) return false;
            PatchEntry other = (PatchEntry) obj;
            if (major != other.major) return false;
            if (minor != other.minor) return false;
            if (name == null) {
                if (other.name != null) return false;
            } else if (!name.equals(other.name)) return false;
            if (revision != other.revision) return false;
            return true;
        }
        
        @Override
        public int compareTo(PatchEntry otherPatch) {
            // Orders numerically by major, then minor, then revision, then by name ignoring case,
            // then by name.
            // For example 1.2.10 sorts after 1.2.9.
            int r = Integer.valueOf(major).compareTo(otherPatch.major);
            if (r==0) {
                // Integer.compareTo is used rather than subtraction, which could overflow for
                // values far apart.
                r = Integer.valueOf(minor).compareTo(otherPatch.minor);
                if (r==0) {
                    r = Integer.valueOf(revision).compareTo(otherPatch.revision);
                    if (r==0) {
                        r = name.compareToIgnoreCase(otherPatch.name);
                        // Names that differ only in case are then ordered by plain compareTo:
                        // "Patch" sorts before "patch" because 'P' is 80 and 'p' is 112. As a
                        // result, 0 comes back only for an equal name and version, the same test
                        // that equals uses.
                        return (r != 0) ? r : name.compareTo(otherPatch.name);
                    }
                }
            }
            return r;
        }
        @Override
        public String toString() {
            // Gives the name, a tilde, the dotted version and then the engine's text, for example
            // "init~1.2.3 " followed by the engine.
            return name+"~"+major+"."+minor+"."+revision + " "+engine;
        }

        public ScriptVersion.ScriptEngine getEngine() {
            return engine;
        }
        
        public String getEngineExtension() {
            // Lower-cases the engine constant's name, so a constant ABC yields "abc".
            return engine.name().toLowerCase();
        }
    }
