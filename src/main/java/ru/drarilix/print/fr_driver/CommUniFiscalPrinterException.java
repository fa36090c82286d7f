/*
 * A checked exception that carries a numeric driver error code and, when needed, a fiscal printer
 * error code; neither code is turned into text until the message is requested. Two static tables,
 * filled once when the class initializes, map each kind of code to a Russian description.
 * getMessage looks up the driver code first. Only when that code is 1021 does it also look up the
 * printer code and append it. Any code missing from its table appears as its raw value, so an
 * unknown code still produces a message.
 */
package ru.drarilix.print.fr_driver;

import java.util.HashMap;

/**
 * Package-private and derived from Exception rather than RuntimeException, so callers in this
 * package must catch or declare it.
 */
class CommUniFiscalPrinterException extends Exception
{
    /**
     * Driver-level descriptions keyed by the int codes 1001 through 1026, with no gaps; any other
     * int has no entry.
     */
    private static final HashMap<Integer, String> errors;
    /**
     * Fiscal printer descriptions keyed by four-character strings with upper-case letters. Lookup
     * uses String.equals, so "0a05" does not match "0A05" and falls back to the raw string.
     * Entries that share their last two characters form one family: for example, 0103 through 0903
     * are format errors for fields 1 through 9.
     */
    private static final HashMap<String, String> errorsFp;

    /**
     * Key into errors; stored unchecked, so any int is accepted.
     */
    private int exceptionCode;
    /**
     * Stays null when the single-argument constructor is used; getMessage reads it only when
     * exceptionCode is 1021.
     */
    private String fiscalPrinterErrorCode;

    static {
        // Both maps are written only in this block; nothing else in the class adds or removes
        // entries afterwards.
        errors = new HashMap<>();
        errorsFp = new HashMap<>();

        // driver
        errors.put(1001, "Порт не открыт");
        errors.put(1002, "Ошибка чтения");
        errors.put(1003, "Ошибка записи");
        errors.put(1004, "Время ожидания истекло");
        errors.put(1005, "Неверный пароль");
        errors.put(1006, "Неверная длина команды");
        errors.put(1007, "Неверная кодировка символов");
        errors.put(1008, "Неверная контрольная сумма");
        errors.put(1009, "Переполнение буфера");
        errors.put(1010, "Время ожидания ответа истекло");
        errors.put(1011, "Ошибка открытия потока данных");
        errors.put(1012, "Порт занят");
        errors.put(1013, "Порт уже открыт");
        errors.put(1014, "Неверный порт");
        errors.put(1015,  "Внутренняя ошибка");
        errors.put(1016, "Нет такого чека");
        errors.put(1017,  "Неверный ответ ФР");
        errors.put(1018, "Неверная длина аргумента");
        errors.put(1019, "Неверная длина ответа");
        errors.put(1020, "Устройство уже открыто");
        errors.put(1021, "Ошибка ФР");
        errors.put(1022, "Неверный идентификатор устройства");
        errors.put(1023, "Неверный идентификатор кассира");
        errors.put(1024, "ошибка сериализации");
        errors.put(1025, "Класс не найден");
        errors.put(1026, "Операция не поддерживается");

        // fiscal printer
        errorsFp.put("0000", "Без ошибок");
        errorsFp.put("0001", "Неопределенная ошибка оборудования");
        errorsFp.put("0101", "Ошибка принтера");
        errorsFp.put("0201", "Ошибка RAM");
        errorsFp.put("0301", "Ошибка Контрольная сумма памяти программ");
        errorsFp.put("0401", "Ошибка flash памяти");
        errorsFp.put("0501", "Ошибка Дисплея");
        errorsFp.put("0601", "Ошибка часов, необходимо скорректировать время");
        errorsFp.put("0701", "Ошибка возникла вследствие понижения питания");
        errorsFp.put("0801", "SIM: отказ оборудования");
        errorsFp.put("0901", "MMC: отказ оборудования");
        errorsFp.put("0002", "Нет такой команды с таким кодом");
        errorsFp.put("0102", "Данная функция не поддерживается");
        errorsFp.put("0202", "В сообщении нет данных");
        errorsFp.put("0302", "Переполнение буфера приемника/передатчика");
        errorsFp.put("0103", "Формат поля 1 неверен");
        errorsFp.put("0203", "Формат поля 2 неверен");
        errorsFp.put("0303", "Формат поля 3 неверен");
        errorsFp.put("0403", "Формат поля 4 неверен");
        errorsFp.put("0503", "Формат поля 5 неверен");
        errorsFp.put("0603", "Формат поля 6 неверен");
        errorsFp.put("0703", "Формат поля 7 неверен");
        errorsFp.put("0803", "Формат поля 8 неверен");
        errorsFp.put("0903", "Формат поля 9 неверен");
        errorsFp.put("0104", "Значение поля 1 неверно");
        errorsFp.put("0204", "Значение поля 2 неверно");
        errorsFp.put("0304", "Значение поля 3 неверно");
        errorsFp.put("0404", "Значение поля 4 неверно");
        errorsFp.put("0504", "Значение поля 5 неверно");
        errorsFp.put("0604", "Значение поля 6 неверно");
        errorsFp.put("0704", "Значение поля 7 неверно");
        errorsFp.put("0005", "Нет свободного места для записи в ФП");
        errorsFp.put("0105", "Ошибка записи в ФП");
        errorsFp.put("0205", "Заводской номер не установлен");
        errorsFp.put("0305", "Дата последней записи меньше чем та, что пытаемся установить");
        errorsFp.put("0405", "Нельзя выходить за пределы суток");
        errorsFp.put("0505", "Ошибка фискальной памяти");
        errorsFp.put("0605", "Фискальная память исчерпана");
        errorsFp.put("0705", "Данная команда выполняется только в фискальном режиме");
        errorsFp.put("0805", "дата и время не были установлены с момента последнего аварийного обнуления ОЗУ");
        errorsFp.put("0905", "С начала смены прошло более 24х часов");
        // The family ending in 05 goes past 0905 with hex-style first pairs (0A05 through 0F05),
        // so keys must be written exactly in this form.
        errorsFp.put("0A05", "Необходимо скорректировать время");
        errorsFp.put("0B05", "Ошибка в формате таблицы");
        errorsFp.put("0C05", "Ошибка в формате даты");
        errorsFp.put("0D05", "Ошибка в формате времени");
        errorsFp.put("0E05", "Время что пытаемся установить меньше текущего");
        errorsFp.put("0F05", "Есть не отправленные эквайру документы в течение 72 часов или более");
        errorsFp.put("0006", "Неверный пароль доступа");
        errorsFp.put("0007", "Неверный режим аппарата (перемычка)");
        errorsFp.put("0107", "В данном состоянии смены невыполнима");
        errorsFp.put("0207", "Необходимо выгрузить контрольную ленту (бумажную/подписанную)");
        errorsFp.put("0307", "Аппарат находится в автономном режиме");
        errorsFp.put("0407", "Смена закрыта но необнулена");
        errorsFp.put("0507", "Персонализация не выполнена");
        errorsFp.put("0607", "Не все данные переданы эквайру перед сменой налоговых номеров");
        errorsFp.put("0707", "Версия не активирована");
        errorsFp.put("0907", "Неверный ключ активации версии");
        errorsFp.put("0A07", "Удаленный сервис не активирован");
        errorsFp.put("0008", "Переполнение математики");
        errorsFp.put("0009", "Не очищено");
        errorsFp.put("0109", "Чтение/запись по неинициализированному указателю");
        errorsFp.put("0209", "Адрес/параметр за пределами зоны");
        errorsFp.put("0309", "Выделен недостаточный буфер");
        errorsFp.put("0409", "Ошибка данных");
        errorsFp.put("000A", "Недостаточно свободного места для выполнения команды");
        errorsFp.put("010A", "Длина записи больше максимума (>255)");
        errorsFp.put("020A", "Артикул/Кассир/.. с данным кодом не найден");
        errorsFp.put("030A", "Индекс за пределами базы");
        errorsFp.put("040A", "Артикул с данным кодом существует");
        errorsFp.put("050A", "Налог запрещен");
        errorsFp.put("060A", "Продаж по налоговой группе не было");
        errorsFp.put("070A", "Использование такого типа налога запрещено");
        errorsFp.put("000B", "Неверное состояние документа");
        errorsFp.put("010B", "Недостаточно свободного места для выполнения команды");
        errorsFp.put("020B", "Неизвестный тип записи продажи");
        errorsFp.put("030B", "Аннуляция: не может начинаться с данной операции");
        errorsFp.put("040B", "Аннуляция: данная операция в чеке не найдена");
        errorsFp.put("050B", "Аннуляция: последовательность неполная");
        errorsFp.put("060B", "Аннулировать нечего");
        errorsFp.put("070B", "Копия заданных чеков недоступна");
        errorsFp.put("080B", "Недостаточно наличности для выполнения операции");
        errorsFp.put("090B", "Данный вид оплаты в этом чеке запрещен");
        errorsFp.put("0A0B", "Сдача с данного вида оплаты запрещена");
        errorsFp.put("0B0B", "Значение скидки вышло за пределы");
        errorsFp.put("0C0B", "Переполнение итога по чеку");
        errorsFp.put("0D0B", "Переполнение по оплатам");
        errorsFp.put("0E0B", "Вышли за пределы буфера");
        errorsFp.put("0F0B", "Продажа: ошибка в количестве");
        errorsFp.put("100B", "Продажа: ошибка в цене");
        errorsFp.put("110B", "Аннуляция: удаляемая последовательность заблокирована");
        errorsFp.put("120B", "Продажа: достигнуто максимальное количество позиций в чеке (комментарии считаются как позиции)");
        // The families ending in C0, D0, D1, F0 and F1 use letters in their second pair, so these
        // keys are not plain decimal numbers either.
        errorsFp.put("00C0", "TMPBuff: Не соответствует заголовок");
        errorsFp.put("01C0", "TMPBuff: данные не совпали с ранее сохраненными");
        errorsFp.put("02C0", "TMPBuff: за пределами буфера");
        errorsFp.put("00D0", "SIM: неправильный порядок вычисления хэша");
        errorsFp.put("01D0", "SIM: подпись не совпадает");
        errorsFp.put("02D0", "SIM: текущий открытый ключ не соответствует сохраненному в ФП");
        errorsFp.put("03D0", "SIM: Ошибка закрытого ключа");
        errorsFp.put("04D0", "SIM: ID_DEV не установлен");
        errorsFp.put("05D0", "SIM: Неверное состояние карты");
        errorsFp.put("06D0", "SIM: Ошибка подписывания");
        errorsFp.put("07D0", "SIM: Ошибка формата XML");
        errorsFp.put("08D0", "SIM: Ошибка версии ключа");
        errorsFp.put("09D0", "SIM: Документ уничтожен");
        errorsFp.put("0AD0", "SIM: Документ изменен");
        errorsFp.put("0BD0", "SIM: Неверный размер документа");
        errorsFp.put("0CD0", "SIM: Копия документа временно не доступна. Идет передача данных.");
        
        // This MMC family is separate from the hardware entry "0901" in the 01 family, even though
        // both descriptions begin with MMC.
        errorsFp.put("00D1", "MMC: карточку необходимо форматировать");
        errorsFp.put("01D1", "MMC:Недостаточно свободного места для выполнения команды");
        errorsFp.put("02D1", "MMC: Ошибка создания файла, файл с таким именем уже существует");
        errorsFp.put("03D1", "MMC: Ошибка чтения файла, запрошенный размер на чтение больше фактического размера файла");
        errorsFp.put("04D1", "MMC: Попытка произвести операции с открытым файлом");
        errorsFp.put("05D1", "MMC: ошибка открытия файла - не найден файл или директорию");
        errorsFp.put("06D1", "MMC: AccessMode");
        errorsFp.put("07D1", "MMC: rErrSD_PathLength");
        errorsFp.put("08D1", "MMC: Ошибка открытия/создания файла");
        errorsFp.put("09D1", "MMC: Ошибка записи файла");
        // The F0 family mixes formatted-string entries (00F0 through 04F0) and DBF entries (05F0
        // through 0BF0) under one suffix.
        errorsFp.put("00F0", "ФСтрока: Параметры");
        errorsFp.put("01F0", "ФСтрока: Тип данных");
        errorsFp.put("02F0", "ФСтрока: Выбор шрифта");
        errorsFp.put("03F0", "ФСтрока: Выравнивание");
        errorsFp.put("04F0", "ФСтрока: Позиции в строке");
        errorsFp.put("05F0", "DBF: Формат файла неверен");
        errorsFp.put("06F0", "DBF: Количество полей больше максимального");
        errorsFp.put("07F0", "DBF: Обращение к несуществующей записи");
        errorsFp.put("08F0", "DBF: Недопустимый тип поля");
        errorsFp.put("09F0", "DBF: Неверное значение в поле");
        errorsFp.put("0AF0", "DBF: Значение для поиска не задано");
        errorsFp.put("0BF0", "DBF: do not open");
        errorsFp.put("00F1", "Строка ввода: Величина за пределами");
        errorsFp.put("01F1", "Строка ввода: Нельзя изменять");
        errorsFp.put("02F1", "Отменено пользователем");
    }

    /**
     * @param exceptionCode exception code
     */
    public CommUniFiscalPrinterException(int exceptionCode) {
        // No message is passed to Throwable; the text comes from the overridden getMessage each
        // time it is called.
        super();

        // The printer code is left null here. If this constructor is called with 1021, getMessage
        // appends the text "null": HashMap.get(null) finds no entry, and String.valueOf on a null
        // String returns "null".
        this.exceptionCode = exceptionCode;
    }

    /**
     * @param exceptionCode exception code
     * @param fiscalPrinterErrorCode fiscal printer error code
     */
    public CommUniFiscalPrinterException(int exceptionCode, String fiscalPrinterErrorCode) {
        // Again no stored message; both codes are resolved lazily in getMessage.
        super();

        this.exceptionCode = exceptionCode;
        // The printer code is kept even when exceptionCode is not 1021, but getMessage ignores it
        // in that case.
        this.fiscalPrinterErrorCode = fiscalPrinterErrorCode;
    }

    /**
     * Throwable's default getLocalizedMessage and toString go through this method, so they show
     * the same built text.
     */
    @Override
    public String getMessage() {
        // A miss returns null rather than throwing; for example, code 2000 gives message null and
        // the builder starts from "2000".
        String message = errors.get(this.exceptionCode);
        // Starts the builder with the table text if one was found, otherwise with the decimal
        // code, so the result is never empty.
        StringBuilder sb = new StringBuilder(message == null ? String.valueOf(this.exceptionCode) : message);

        // Only 1021 (the generic printer-error entry) adds detail. For example, (1021, "0105")
        // produces "Ошибка ФР: Ошибка записи в ФП", while (1003, "0105") produces just "Ошибка
        // записи".
        if (this.exceptionCode == 1021) {
            sb.append(": ");

            // Reuses the message variable, which has already been consumed by the builder above.
            message = errorsFp.get(this.fiscalPrinterErrorCode);

            // An unlisted printer code appears verbatim, so (1021, "FFFF") gives "Ошибка ФР:
            // FFFF".
            sb.append(message == null ? String.valueOf(this.fiscalPrinterErrorCode) : message);
        }

        // A new string is built on every call, because neither lookup result is cached.
        return sb.toString();
    }
}
