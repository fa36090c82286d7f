package ru.drarilix.common;

/**
 * Действие с параметром (например, обработка результата асинхронной операции).
 */
public interface RunnableParametrized<T> {
    void run(T param);
}
