package net.fenriza.app;

/**
 * Les identifiants des ressources du lanceur.
 */
public final class R {
  private R () { }

  public static final class string {
    private string () { }
    public static int app_name = 0x7f03_0000;
    public static int fenriza_orientations = 0x7f03_0001;
  }

  public static final class mipmap {
    private mipmap () { }
    public static int ic_launcher = 0x7f02_0000;
  }

  public static final class bool {
    private bool () { }
    /** Le son continue à l'arrière-plan : le processus n'est pas gelé
        quand une activité passe devant l'écran. */
    public static int fenriza_background_audio = 0x7f01_0000;
    /** L'autorisation de lire l'audio de l'appareil est demandée. */
    public static int fenriza_read_audio = 0x7f01_0001;
    /** La mise à jour du jeu par lui-même. */
    public static int fenriza_self_update = 0x7f01_0002;
  }
}
