package app.libversion;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * A {@link UserAgentPublisher} that joins the names and versions of the registered libraries.
 */
public class VersionInfoRegistrar implements UserAgentPublisher {
    private final String versionString;
    private final InfoProvider infoProvider;

    /**
     * Registered versions are joined once, here. Versions from the provider are read again on
     * every getUserAgent call.
     */
    VersionInfoRegistrar(Set<LibraryVersionBase> libraryVersions, InfoProvider infoProvider) {
        this.versionString = joinLibraryVersions(libraryVersions);
        this.infoProvider = infoProvider;
    }

    /**
     * Joins all given Library names and versions together.
     *
     * <p>The format of the string is {@code lib_name_1/lib_1_version lib_2_name/lib2_version}
     */
    private static String joinLibraryVersions(Set<LibraryVersionBase> libraryVersions) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<LibraryVersionBase> iterator = libraryVersions.iterator();
        while (iterator.hasNext()) {
            LibraryVersionBase libraryVersion = iterator.next();
            stringBuilder.append(libraryVersion.libraryName()).append('/').append(libraryVersion.version());
            if (iterator.hasNext()) {
                stringBuilder.append(' ');
            }
        }
        return stringBuilder.toString();
    }

    // Builds the component that provides this publisher from the registered library versions
    public static Component<UserAgentPublisher> getComponent() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(LibraryVersionBase.class))
                .factory(VersionRegistrarFactory.getInstance())
                .build();
    }

    @Override
    public String getUserAgent() {
        // With no provider versions, the result has no trailing space.
        if (infoProvider.getLibraryVersions().isEmpty()) {
            return versionString;
        }
        return versionString + " " + joinLibraryVersions(infoProvider.getLibraryVersions());
    }
}
