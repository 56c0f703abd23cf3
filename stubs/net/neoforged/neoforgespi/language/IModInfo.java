// Stand-in for NeoForge SPI's IModInfo: not part of the mod.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();

    /** Stub-only holder used by ModList.add. */
    record Simple(String getModId, ArtifactVersion getVersion) implements IModInfo {
        public Simple(String modId, String version) { this(modId, new DefaultArtifactVersion(version)); }
    }
}
