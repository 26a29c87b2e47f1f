// Заглушка ядра лаунчера: интерфейс модуля, который лаунчер загружает. Настоящее ядро здесь недоступно.
package ru.dortevex.core.api;

public interface IModule {

    void init();

    String getName();

    Object getProperty(String key);
}
