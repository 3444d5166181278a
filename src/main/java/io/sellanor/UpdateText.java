/*
 * Maps a fixed set of message keys to display strings for an update flow: checking for a release,
 * downloading, verifying, asking for install permission and installing. The lookup method switches
 * on the key. For each known key it passes five translations to a private selector, which picks
 * one by reading boolean flags on Ui at call time. Nothing is cached, so a change to those flags
 * takes effect on the next call. Only the "source" key bypasses the selector, and unknown keys
 * come back unchanged.
 */
package io.sellanor;

/**
 * Holds only static members. It is final and has a private constructor, so it works as a namespace
 * and is never instantiated or subclassed.
 */
final class UpdateText {
    /**
     * Private so callers go through the static lookup, since the class keeps no instance state.
     */
    private UpdateText() {}

    /**
     * Returns the string for key in the language picked by tr. For example, with Ui.ru false and
     * Ui.de true, text("check") yields "Nach Updates suchen". Each case builds its five arguments
     * afresh, so every call reflects the flags as they are at that moment. A null key makes the
     * String switch throw NullPointerException.
     */
    static String text(final String key) {
        // The String switch compares keys with equals, so matching is case-sensitive and exact:
        // "Check" or "check " falls through to the default branch.
        switch (key) {
            case "badge": return tr("NEW VERSION", "НОВАЯ ВЕРСИЯ", "NOVA VERSÃO", "NUEVA VERSIÓN", "NEUE VERSION");
            case "available": return tr("A fresh start for your TV", "Новое для вашего ТВ", "Novidades para sua TV", "Novedades para tu TV", "Neues für deinen TV");
            case "updates": return tr("Updates", "Обновления", "Atualizações", "Actualizaciones", "Updates");
            case "check": return tr("Check for updates", "Проверить обновления", "Buscar atualizações", "Buscar actualizaciones", "Nach Updates suchen");
            case "checking": return tr("Checking for updates", "Проверяем обновления", "Buscando atualizações", "Buscando actualizaciones", "Suche nach Updates");
            case "checkingBody": return tr("Getting the latest release from updates.example…", "Узнаём о новой версии на updates.example…", "Buscando a versão em updates.example…", "Consultando updates.example…", "Neueste Version von updates.example abrufen…");
            case "current": return tr("You're up to date", "У вас последняя версия", "Tudo atualizado", "Todo actualizado", "Alles aktuell");
            case "currentBody": return tr("Your TV has the latest version of EgoTV.", "На телевизоре установлена актуальная версия EgoTV.", "Sua TV tem a versão mais recente do EgoTV.", "Tu TV tiene la última versión de EgoTV.", "Auf deinem TV läuft die neueste EgoTV-Version.");
            case "download": return tr("Download update", "Скачать обновление", "Baixar atualização", "Descargar actualización", "Update laden");
            case "settings": return tr("Open settings", "Открыть настройки", "Abrir ajustes", "Abrir ajustes", "Einstellungen öffnen");
            case "hide": return tr("Keep watching", "Продолжить просмотр", "Continuar assistindo", "Seguir viendo", "Weiterschauen");
            case "error": return tr("Couldn't update just yet", "Обновление пока недоступно", "Não foi possível atualizar", "No se pudo actualizar", "Update gerade nicht möglich");
            case "network": return tr("Couldn't check for a release. Check your connection and try again.", "Не удалось проверить новую версию. Проверьте подключение и повторите попытку.", "Não foi possível buscar a versão. Confira a conexão e tente de novo.", "Comprueba tu conexión y vuelve a intentarlo.", "Verbindung prüfen und erneut versuchen.");
            case "sdk": return tr("This release needs a newer Android version.", "Для этой версии нужен более новый Android.", "Esta versão precisa de um Android mais recente.", "Esta versión requiere un Android más reciente.", "Diese Version benötigt ein neueres Android.");
            case "downloading": return tr("Downloading in the background", "Загрузка в фоне", "Baixando em segundo plano", "Descargando en segundo plano", "Download im Hintergrund");
            case "background": return tr("You can keep watching. The download will continue.", "Можно смотреть дальше — загрузка продолжится.", "Pode continuar assistindo. O download continua.", "Puedes seguir viendo. La descarga continúa.", "Du kannst weiterschauen. Der Download läuft weiter.");
            case "cancel": return tr("Cancel download", "Отменить загрузку", "Cancelar download", "Cancelar descarga", "Download abbrechen");
            case "downloadError": return tr("The download couldn't finish. Try again when your connection is back.", "Не удалось завершить загрузку. Восстановите подключение и попробуйте снова.", "O download falhou. Confira a conexão e tente de novo.", "La descarga falló. Comprueba tu conexión e inténtalo de nuevo.", "Download fehlgeschlagen. Verbindung prüfen und erneut versuchen.");
            case "space": return tr("There isn't enough free space. Free some space on your TV and try again.", "Недостаточно памяти. Освободите место на телевизоре и повторите загрузку.", "Sem espaço livre. Libere espaço na TV e tente de novo.", "Libera espacio en tu TV y vuelve a intentarlo.", "Speicherplatz auf dem TV freigeben und erneut versuchen.");
            case "ready": return tr("Everything is ready", "Всё готово к обновлению", "Tudo pronto", "Todo listo", "Alles bereit");
            case "readyBody": return tr("The update is downloaded and verified. Your settings will stay with you.", "Обновление загружено и проверено. Ваши настройки сохранятся.", "Atualização baixada e verificada. Seus ajustes serão mantidos.", "Actualización descargada y verificada. Se conservarán tus ajustes.", "Update geladen und geprüft. Deine Einstellungen bleiben erhalten.");
            case "install": return tr("Install update", "Установить обновление", "Instalar atualização", "Instalar actualización", "Update installieren");
            case "installHint": return tr("Android will ask you to confirm installation.", "Android попросит подтвердить установку.", "O Android pedirá confirmação para instalar.", "Android pedirá confirmar la instalación.", "Android bittet dich, die Installation zu bestätigen.");
            case "later": return tr("Later", "Позже", "Depois", "Más tarde", "Später");
            case "verifying": return tr("Checking the update", "Проверяем обновление", "Verificando atualização", "Verificando actualización", "Update wird geprüft");
            case "verifyBody": return tr("Checking the file and its signature before installation.", "Проверяем целостность файла и подпись перед установкой.", "Verificando o arquivo e a assinatura antes de instalar.", "Verificando el archivo y la firma antes de instalar.", "Datei und Signatur werden vor der Installation geprüft.");
            case "integrity": return tr("The file didn't pass verification. Download a fresh copy to try again.", "Файл не прошёл проверку. Скачайте обновление заново.", "O arquivo não passou na verificação. Baixe novamente.", "El archivo no superó la verificación. Descárgalo de nuevo.", "Die Datei konnte nicht bestätigt werden. Erneut herunterladen.");
            case "permission": return tr("Allow updates from EgoTV", "Разрешите обновления из EgoTV", "Permita atualizações do EgoTV", "Permite actualizaciones de EgoTV", "Updates aus EgoTV erlauben");
            case "permissionBody": return tr("Allow EgoTV to install apps in Android settings, then return here and select Install update.", "В настройках Android разрешите EgoTV устанавливать приложения. Вернитесь сюда и нажмите «Установить обновление».", "Permita ao EgoTV instalar apps nos ajustes do Android. Volte e escolha Instalar atualização.", "Permite a EgoTV instalar apps en Android. Vuelve y elige Instalar actualización.", "Erlaube EgoTV in Android, Apps zu installieren. Kehre zurück und wähle Update installieren.");
            case "waiting": return tr("Waiting for a connection…", "Ожидаем подключение…", "Aguardando conexão…", "Esperando conexión…", "Warte auf Verbindung…");
            case "close": return tr("Close", "Закрыть", "Fechar", "Cerrar", "Schließen");
            case "retry": return tr("Try again", "Повторить", "Tentar de novo", "Reintentar", "Erneut versuchen");
            // Returns the same value whatever the flags are, so tr is not consulted for this key
            // and no translation is involved.
            case "source": return "updates.example";
            // An unknown key is echoed back, so a missing entry shows the raw key instead of
            // failing. For example, text("foo") returns "foo", and adding a new key means adding a
            // case here.
            default: return key;
        }
    }

    /**
     * The positional order is en, ru, pt, es, de, which differs from the order in which the flags
     * are tested below. Every caller in text must keep this order, or the wrong language is shown
     * for that key.
     */
    private static String tr(final String en, final String ru, final String pt, final String es, final String de) {
        // The flags are tested in the order ru, de, es, en, and the first true one wins. If Ui.ru
        // and Ui.de were both true, the ru argument is returned. When none of the four is true,
        // the pt argument is returned, so pt rather than en is the fallback even though en is the
        // first parameter.
        return Ui.ru ? ru : Ui.de ? de : Ui.es ? es : Ui.en ? en : pt;
    }
}
