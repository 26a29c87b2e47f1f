// Заглушка ядра лаунчера: логгер, печатает сообщения в консоль с уровнем. Настоящее ядро здесь недоступно.
package ru.dortevex.core.utils;

public final class Logger {

    private Logger() {
    }

    public static void info(String message) {
        System.out.println("[INFO] " + message);
    }

    public static void warn(String message) {
        System.out.println("[WARN] " + message);
    }

    public static void error(String message) {
        System.err.println("[ERROR] " + message);
    }
}
