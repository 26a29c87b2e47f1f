// Заглушка лаунчера: делает с модулем только то, что делает лаунчер. Настоящий лаунчер здесь недоступен.
package ru.dortevex.core;

import ru.dortevex.checkmods.CheckMods;
import ru.dortevex.core.api.IModule;
import ru.dortevex.core.utils.Logger;

public final class Launcher {

    public static void main(String[] args) {
        IModule module = new CheckMods();
        module.init();
        Logger.info("Модуль загружен: " + module.getName());
        Runnable checkMods = (Runnable) module.getProperty("checkMods");
        checkMods.run();
    }
}
