/**
 * Stand-in: the boot constructs the intro, whose content lies beyond these files.
 */
public final class Intro {
}
